package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Stand-in for the ads SDK's load error (see AdfurikunBanner).
 */
public class AdfurikunMovieError {

    public enum ErrorType {
        NO_AD
    }

    private final ErrorType mErrorType;

    public AdfurikunMovieError(ErrorType errorType) {
        mErrorType = errorType;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }
}
