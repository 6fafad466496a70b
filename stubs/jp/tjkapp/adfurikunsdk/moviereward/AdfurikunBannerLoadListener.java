package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Stand-in for the ads SDK's banner load callbacks (see AdfurikunBanner).
 */
public interface AdfurikunBannerLoadListener {

    void onBannerLoadFinish(AdfurikunBannerAdInfo adInfo, String appId);

    void onBannerLoadError(AdfurikunMovieError error, String appId);
}
