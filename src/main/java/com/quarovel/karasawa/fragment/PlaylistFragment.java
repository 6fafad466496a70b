/*
 * Shows the player's playlist and keeps the item being played highlighted. Tapping a row makes the
 * shared PlayerFragment play that entry. Every second a repeating task copies the player's current
 * index into the adapter, and it closes the activity once the player is no longer alive. onDestroy
 * removes that task, so it cannot run after the fragment is gone. It also shows an optional banner
 * ad, set up the same way as in the main list.
 */
package com.quarovel.karasawa.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.adapter.PlaylistAdapter;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.Logger;
import com.quarovel.karasawa.util.MyUtil;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBanner;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;

/**
 * {@link Fragment} that indicates playlist.
 */
public class PlaylistFragment extends Fragment implements Constants {
    private Activity mActivity;
    /**
     * Shared player instance used to read the playlist and index and to switch tracks.
     */
    private PlayerFragment mPlayerFragment;
    private ImageView mOfflineBanner;
    private FrameLayout mAdBannerFrame;
    private AdfurikunBanner mAdBanner;
    private boolean mShowAd;
    private ListView mListView;
    private PlaylistAdapter mAdapter;
    private View mRootView;
    /**
     * Created in onViewCreated and used both to schedule mUpdate and to cancel it in onDestroy.
     */
    private Handler mUpdateHandler;
    // Refreshes the highlighted item every second while the player is alive
    private Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            // While the player is alive the task sets the highlight and schedules itself again
            // 1000 ms later. Otherwise it finishes the activity and does not reschedule, which
            // ends the loop.
            if (mPlayerFragment.isAlive()) {
                mAdapter.updateCurrentIndex(mPlayerFragment.getCurrentIndex());
                mAdapter.notifyDataSetChanged();
                mUpdateHandler.postDelayed(this, 1000);
            } else mActivity.finish();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        mListView = mRootView.findViewById(R.id.list_view);
        mOfflineBanner = mRootView.findViewById(R.id.offline_banner);
        mAdBannerFrame = mRootView.findViewById(R.id.ad_banner);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity = getActivity();
        mPlayerFragment = PlayerFragment.getInstance();
        mListView.setOnItemClickListener((parent, view1, position, id) -> {
            // The player's index is set before prepareMediaPlayer so that the chosen entry is
            // prepared.
            mPlayerFragment.setCurrentIndex(position);
            mPlayerFragment.prepareMediaPlayer();
            // The highlight is updated at once rather than waiting up to a second for the next run
            // of mUpdate.
            mAdapter.updateCurrentIndex(position);
            mAdapter.notifyDataSetChanged();
            // Background playback defaults to true, so the service starts unless the user turned
            // the setting off.
            if (PreferenceManager.getDefaultSharedPreferences(mActivity)
                    .getBoolean("key_background_playback", true))
                mPlayerFragment.startService();
        });

        String background = ColorDataManager.getColorData(mActivity, 7);
        mRootView.setBackgroundColor(Color.parseColor(background));

        // The adapter starts from the player's playlist and current index, so the highlight is
        // right before the first update runs.
        mAdapter = new PlaylistAdapter(mActivity,
                mPlayerFragment.getPlaylist(), mPlayerFragment.getCurrentIndex());
        mListView.setAdapter(mAdapter);

        mUpdateHandler = new Handler();
        mUpdateHandler.postDelayed(mUpdate, 1000);

        AdfurikunBannerLoadListener adBannerListener = new AdfurikunBannerLoadListener() {
            @Override
            public void onBannerLoadFinish(AdfurikunBannerAdInfo adInfo, String appId) {
                //If there is no error, do the processing after receiving banner data.
                if (adInfo != null) {
                    Logger.d("adfurikun: onBannerLoadFinish appId = " + appId
                            + ", title = " + adInfo.getTitle()
                            + ", description = " + adInfo.getDescription());
                    mAdBanner.play();
                }
            }

            @Override
            public void onBannerLoadError(AdfurikunMovieError error, String appId) {
                Logger.d("adfurikun: onBannerLoadError appId = " + appId
                        + ", errorType = " + (error != null ? error.getErrorType().name() : ""));
            }
        };

        int adsType = PreferenceManager.getDefaultSharedPreferences(mActivity).getInt(
                "key_ads_type", 1);
        // With an ads type of 0 or no network, no banner is created and mShowAd stays false, so
        // the lifecycle methods skip mAdBanner.
        if (adsType == 0 || !MyUtil.isOnline(mActivity)) {
            mShowAd = false;
            return;
        }
        mAdBanner = new AdfurikunBanner(mActivity, "YOUR_PLAYLIST_BANNER_APP_ID",
                MyUtil.dpToPx(mActivity, 320), MyUtil.dpToPx(mActivity, 50));
        mAdBanner.setAdfurikunBannerLoadListener(adBannerListener);
        mAdBannerFrame.addView(mAdBanner.getBannerView());
        mShowAd = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mShowAd) mAdBanner.onResume();
        showAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mShowAd) mAdBanner.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing pending runs stops the repeating update from touching views or the activity
        // after the fragment is destroyed.
        mUpdateHandler.removeCallbacks(mUpdate);
        if (mShowAd) mAdBanner.remove();
    }

    /**
     * Show ad.
     */
    private void showAd() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if (preferences.getInt("key_ads_type", 1) == 0) {
            mOfflineBanner.setVisibility(View.GONE);
            mAdBannerFrame.setVisibility(View.GONE);
        } else {
            mOfflineBanner.setVisibility(View.VISIBLE);
            mAdBannerFrame.setVisibility(View.VISIBLE);
            if (mAdBanner != null) mAdBanner.load();
        }
    }
}
