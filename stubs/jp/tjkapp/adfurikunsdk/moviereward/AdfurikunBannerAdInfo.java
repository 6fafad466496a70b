package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Stand-in for the ads SDK's loaded banner data (see AdfurikunBanner, which never loads one).
 */
public interface AdfurikunBannerAdInfo {

    String getTitle();

    String getDescription();
}
