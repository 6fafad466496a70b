package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ads SDK's banner: no ad network can be reached here. Its view is an empty view
 * of the asked size, and every load reports later, on the main looper, that there is no ad.
 */
public class AdfurikunBanner {

    private final String mAppId;
    private final View mBannerView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdfurikunBannerLoadListener mListener;

    public AdfurikunBanner(Activity activity, String appId, int width, int height) {
        mAppId = appId;
        mBannerView = new View(activity);
        mBannerView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    public void setAdfurikunBannerLoadListener(AdfurikunBannerLoadListener listener) {
        mListener = listener;
    }

    public View getBannerView() {
        return mBannerView;
    }

    public void load() {
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onBannerLoadError(
                        new AdfurikunMovieError(AdfurikunMovieError.ErrorType.NO_AD), mAppId);
            }
        });
    }

    /** Nothing loads, so there is nothing to play. */
    public void play() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void remove() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
