/*
 * Shows an equalizer screen that drives the Equalizer and BassBoost effects held by
 * PlayerFragment, with a preset spinner, five band sliders and a bass boost slider. onViewCreated
 * takes the two effects, fills the spinner with the device presets plus a trailing custom entry,
 * wires every slider so moving it sets the matching effect at once, and then restores the stored
 * preset index and bass boost value, which replays through those same listeners. Band levels are
 * shown and stored in whole decibels but sent to the effect in millibels. A banner ad is created
 * only when the ads setting is not 0 and the device is online, and its lifecycle follows the
 * fragment's.
 */
package com.quarovel.karasawa.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.adapter.EqualizerAdapter;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.Logger;
import com.quarovel.karasawa.util.MyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBanner;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;

public class EqualizerFragment extends Fragment implements Constants {


    /**
     * Set in onViewCreated and used as the Context for preferences, colors and the ad banner, so
     * it is null during onCreateView.
     */
    private Activity mActivity;

    // 広告周り
    private AdfurikunBanner mAdBanner;
    /**
     * True only when mAdBanner was constructed; the lifecycle methods check it before touching the
     * banner.
     */
    private boolean mShowAd;

    // UIコンポーネント
    private Spinner mSpinner;

    private TextView mPresetTitle;
    private TextView mDb01,mDb02,mDb03,mDb04,mDb05;
    private TextView mHz01,mHz02,mHz03,mHz04,mHz05;
    private TextView mBassBoostTitle;
    private SeekBar mSeekBarHz01,mSeekBarHz02,mSeekBarHz03,mSeekBarHz04,mSeekBarHz05;
    private SeekBar mSeekBarBassBoost;
    private ImageView mOfflineBanner;
    private FrameLayout mAdBannerFrame;

    /**
     * Both effects come from PlayerFragment, so changes made here act on the player's audio and
     * are not released by this fragment.
     */
    private BassBoost mBassBoost;
    private Equalizer mEqualizer;

    /**
     * Slider maximum for each band in whole decibels, covering the full band range; half of it is
     * the zero point, so progress minus mHzMax / 2 gives the signed level.
     */
    private int mHzMax;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only inflates and binds views here; all wiring waits for onViewCreated, where the
        // activity and effects are available.
        View view = inflater.inflate(R.layout.fragment_equalizer,container,false);
        mPresetTitle     = view.findViewById(R.id.preset_title);
        mDb01            = view.findViewById(R.id.db_01);
        mDb02            = view.findViewById(R.id.db_02);
        mDb03            = view.findViewById(R.id.db_03);
        mDb04            = view.findViewById(R.id.db_04);
        mDb05            = view.findViewById(R.id.db_05);
        mHz01            = view.findViewById(R.id.hz_01);
        mHz02            = view.findViewById(R.id.hz_02);
        mHz03            = view.findViewById(R.id.hz_03);
        mHz04            = view.findViewById(R.id.hz_04);
        mHz05            = view.findViewById(R.id.hz_05);
        mBassBoostTitle  = view.findViewById(R.id.bass_boost_title);
        mSpinner         = view.findViewById(R.id.spinner);
        mSeekBarHz01     = view.findViewById(R.id.seek_bar_hz_01);
        mSeekBarHz02     = view.findViewById(R.id.seek_bar_hz_02);
        mSeekBarHz03     = view.findViewById(R.id.seek_bar_hz_03);
        mSeekBarHz04     = view.findViewById(R.id.seek_bar_hz_04);
        mSeekBarHz05     = view.findViewById(R.id.seek_bar_hz_05);
        mSeekBarBassBoost= view.findViewById(R.id.seek_bar_bass_boost);
        mOfflineBanner   = view.findViewById(R.id.offline_banner);
        mAdBannerFrame   = view.findViewById(R.id.ad_banner);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity = getActivity();
        PlayerFragment playerFragment = PlayerFragment.getInstance();
        mEqualizer = playerFragment.getEqualizer();
        mBassBoost = playerFragment.getBassBoost();
        // Enables both effects whenever the screen opens, so they are active even before any
        // slider is moved.
        mEqualizer.setEnabled(true);
        mBassBoost.setEnabled(true);

        // Spinner Setup
        short numberOfPresets = mEqualizer.getNumberOfPresets();
        // Presets keep the effect's own indices, so spinner position i maps directly to
        // usePreset(i).
        List<String> presetList = new ArrayList<>();
        for (short i = 0;i < numberOfPresets;i++){
            presetList.add(mEqualizer.getPresetName(i));
        }
        // The custom entry sits at index getNumberOfPresets(), one past the last preset; the
        // listener and the slider touch handlers both rely on that index.
        presetList.add(getString(R.string.custom));
        EqualizerAdapter spinnerAdapter = new EqualizerAdapter(mActivity, presetList);
        mSpinner.setAdapter(spinnerAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A real preset is applied to the effect first and the sliders then read the
                // resulting levels back; the custom entry instead reloads the per-band levels
                // stored in preferences.
                if (position < mEqualizer.getNumberOfPresets()){
                    mEqualizer.usePreset((short) position);
                    setBandLevel(false);
                } else {
                    setBandLevel(true);
                }
                // The selected position is stored on every selection, including the custom index,
                // and is restored in the same method.
                PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .edit().putInt("key_equalizer_preset", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Band level range is in millibels. With a range of -1500 to 1500, mHzMax = (1500 + 1500)
        // / 100 = 30, so each slider runs 0 to 30 and maps to -15 to 15 dB.
        short minLevel = mEqualizer.getBandLevelRange()[0];
        short maxLevel = mEqualizer.getBandLevelRange()[1];
        mHzMax = (Math.abs(minLevel) + maxLevel) / 100;
        mSeekBarHz01.setMax(mHzMax);
        mSeekBarHz02.setMax(mHzMax);
        mSeekBarHz03.setMax(mHzMax);
        mSeekBarHz04.setMax(mHzMax);
        mSeekBarHz05.setMax(mHzMax);
        // Bass boost slider runs 0 to 10; each step is multiplied by 100 below, giving BassBoost
        // strengths from 0 to 1000.
        mSeekBarBassBoost.setMax(10);

        mSeekBarHz01.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts progress to signed dB and then to millibels. With mHzMax 30 and
                // progress 20, level is 20 - 15 = 5 dB, shown as "5db", and band 0 is set to 500
                // mB. This also runs when setBandLevel moves the slider in code, so the label and
                // the effect follow it too.
                int level = progress - mHzMax / 2;
                mDb01.setText(String.format(Locale.US,"%ddb", level));
                mEqualizer.setBandLevel((short)0, (short)(level * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching any band slider switches the spinner to the custom entry, because a
                // hand-set level no longer matches a preset.
                mSpinner.setSelection(mEqualizer.getNumberOfPresets());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stores the level in dB, not the raw progress, which is the form
                // setBandLevel(true) reads back for the custom entry.
                PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .edit().putInt("key_band_level_1", seekBar.getProgress() - mHzMax / 2).apply();
            }
        });

        // Same handling as the first slider, for band 1 and key_band_level_2.
        mSeekBarHz02.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int level = progress - mHzMax / 2;
                mDb02.setText(String.format(Locale.US,"%ddb", level));
                mEqualizer.setBandLevel((short)1, (short)(level * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSpinner.setSelection(mEqualizer.getNumberOfPresets());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .edit().putInt("key_band_level_2", seekBar.getProgress() - mHzMax / 2).apply();
            }
        });

        // Same handling for band 2 and key_band_level_3.
        mSeekBarHz03.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int level = progress - mHzMax / 2;
                mDb03.setText(String.format(Locale.US,"%ddb", level));
                mEqualizer.setBandLevel((short)2, (short)(level * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSpinner.setSelection(mEqualizer.getNumberOfPresets());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .edit().putInt("key_band_level_3", seekBar.getProgress() - mHzMax / 2).apply();
            }
        });

        // Same handling for band 3 and key_band_level_4.
        mSeekBarHz04.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int level = progress - mHzMax / 2;
                mDb04.setText(String.format(Locale.US,"%ddb", level));
                mEqualizer.setBandLevel((short)3, (short)(level * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSpinner.setSelection(mEqualizer.getNumberOfPresets());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .edit().putInt("key_band_level_4", seekBar.getProgress() - mHzMax / 2).apply();
            }
        });

        // Same handling for band 4 and key_band_level_5.
        mSeekBarHz05.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int level = progress - mHzMax / 2;
                mDb05.setText(String.format(Locale.US,"%ddb", level));
                mEqualizer.setBandLevel((short)4, (short)(level * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSpinner.setSelection(mEqualizer.getNumberOfPresets());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .edit().putInt("key_band_level_5", seekBar.getProgress() - mHzMax / 2).apply();
            }
        });

        mSeekBarBassBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applies the strength on every progress change, including the restore from
                // preferences below, so the effect matches the slider from the start.
                mBassBoost.setStrength((short) (progress * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stores the raw 0 to 10 step, which setProgress reads back unchanged on the next
                // visit.
                PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .edit().putInt("key_bass_boost", seekBar.getProgress()).apply();
            }
        });

        // Restoring comes after all listeners are set, so the stored preset index and bass boost
        // value reach the effects through those listeners rather than only moving the widgets.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mSpinner.setSelection(preferences.getInt("key_equalizer_preset",0));
        mSeekBarBassBoost.setProgress(preferences.getInt("key_bass_boost",0));

        recolorAll();

        // 広告の設定
        AdfurikunBannerLoadListener listener = new AdfurikunBannerLoadListener() {
            @Override
            public void onBannerLoadFinish(AdfurikunBannerAdInfo adfurikunBannerAdInfo, String appId) {
                // The banner is played only when load info is present; a null result is ignored
                // without logging.
                if (adfurikunBannerAdInfo != null) {
                    Logger.d("adfurikun: onBannerLoadFinish appId = " + appId +
                            ", title = " + adfurikunBannerAdInfo.getTitle() +
                            ", description = " + adfurikunBannerAdInfo.getDescription());
                    // バナーの再生をします
                    mAdBanner.play();
                }
            }

            @Override
            public void onBannerLoadError(AdfurikunMovieError adfurikunMovieError, String appId) {
                // The error object may be null, in which case an empty error type is logged.
                Logger.d("adfurikun: onBannerLoadError appId = " + appId +
                        ", errorType = " + (adfurikunMovieError != null ? adfurikunMovieError.getErrorType().name() : ""));
            }
        };
        // The ads setting defaults to 1, so ads are shown unless the setting is explicitly 0.
        int adsType = preferences.getInt("key_ads_type", 1);
        // With ads off or no connection, no banner object is created and mShowAd stays false, so
        // later lifecycle calls skip it.
        if (adsType == 0 || !MyUtil.isOnline(mActivity)) {
            mShowAd = false;
        } else {
            mAdBanner = new AdfurikunBanner(mActivity, "YOUR_ADFURIKUN_APP_ID",
                    MyUtil.dpToPx(mActivity, 320),
                    MyUtil.dpToPx(mActivity, 50));
            // アドフリ広告のロードイベント設定
            mAdBanner.setAdfurikunBannerLoadListener(listener);
            // The banner view is placed in the frame that showAd makes visible or hides.
            mAdBannerFrame.addView(mAdBanner.getBannerView());
            mShowAd = true;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // showAd runs on every resume, so a banner created in onViewCreated is loaded here and a
        // change to the ads setting updates visibility when the screen returns.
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
        // The banner is removed only if it was created; mShowAd stays false when ads were off or
        // the device was offline.
        if (mShowAd) mAdBanner.remove();
    }

    private void recolorAll() {
        // Reads three color strings from the app color data by index; each must be a format
        // Color.parseColor accepts, or it throws.
        String panelColor = ColorDataManager.getColorData(mActivity, 9);
        String progressColor = ColorDataManager.getColorData(mActivity, 10);
        String thumbColor = ColorDataManager.getColorData(mActivity, 11);

        // Panel color is used for all text labels and the spinner background.
        mPresetTitle.setTextColor(Color.parseColor(panelColor));
        mDb01.setTextColor(Color.parseColor(panelColor));
        mDb02.setTextColor(Color.parseColor(panelColor));
        mDb03.setTextColor(Color.parseColor(panelColor));
        mDb04.setTextColor(Color.parseColor(panelColor));
        mDb05.setTextColor(Color.parseColor(panelColor));
        mHz01.setTextColor(Color.parseColor(panelColor));
        mHz02.setTextColor(Color.parseColor(panelColor));
        mHz03.setTextColor(Color.parseColor(panelColor));
        mHz04.setTextColor(Color.parseColor(panelColor));
        mHz05.setTextColor(Color.parseColor(panelColor));
        mBassBoostTitle.setTextColor(Color.parseColor(panelColor));
        // Context.getColor exists only from API 23 (M); older versions use the Resources form,
        // which was deprecated in that release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SRC_IN replaces the drawable's color with the filter color and keeps its shape, here
            // for the spinner popup.
            mSpinner.getPopupBackground().setColorFilter(mActivity.getColor(R.color.clear_black),
                    PorterDuff.Mode.SRC_IN);
        } else {
            mSpinner.getPopupBackground().setColorFilter(mActivity.getResources().
                    getColor(R.color.clear_black), PorterDuff.Mode.SRC_IN);
        }
        mSpinner.getBackground().setColorFilter(Color.parseColor(panelColor), PorterDuff.Mode.SRC_IN);
        // Progress track and thumb get separate colors on each slider, including the bass boost
        // one.
        mSeekBarHz01.getProgressDrawable().setColorFilter(
                Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
        mSeekBarHz01.getThumb().setColorFilter(
                Color.parseColor(thumbColor), PorterDuff.Mode.SRC_IN);
        mSeekBarHz02.getProgressDrawable().setColorFilter(
                Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
        mSeekBarHz02.getThumb().setColorFilter(
                Color.parseColor(thumbColor), PorterDuff.Mode.SRC_IN);
        mSeekBarHz03.getProgressDrawable().setColorFilter(
                Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
        mSeekBarHz03.getThumb().setColorFilter(
                Color.parseColor(thumbColor), PorterDuff.Mode.SRC_IN);
        mSeekBarHz04.getProgressDrawable().setColorFilter(
                Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
        mSeekBarHz04.getThumb().setColorFilter(
                Color.parseColor(thumbColor), PorterDuff.Mode.SRC_IN);
        mSeekBarHz05.getProgressDrawable().setColorFilter(
                Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
        mSeekBarHz05.getThumb().setColorFilter(
                Color.parseColor(thumbColor), PorterDuff.Mode.SRC_IN);
        mSeekBarBassBoost.getProgressDrawable().setColorFilter(
                Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
        mSeekBarBassBoost.getThumb().setColorFilter(
                Color.parseColor(thumbColor), PorterDuff.Mode.SRC_IN);

    }

    /**
     * Updates the dB labels and slider positions for all five bands from one of two sources;
     * because setProgress fires onProgressChanged, this also writes the levels back to the effect.
     */
    private void setBandLevel(boolean saved) {
        int level1, level2, level3, level4, level5;
        if (saved) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // Stored values are in dB, as written by onStopTrackingTouch; bands never saved
            // default to 0 dB, the slider midpoint.
            level1 = preferences.getInt("key_band_level_1",0);
            level2 = preferences.getInt("key_band_level_2",0);
            level3 = preferences.getInt("key_band_level_3",0);
            level4 = preferences.getInt("key_band_level_4",0);
            level5 = preferences.getInt("key_band_level_5",0);
        } else {
            // Reads the levels the effect holds after usePreset, in millibels, and divides by 100
            // with truncation toward zero, so -350 mB becomes -3 dB.
            level1 = mEqualizer.getBandLevel((short) 0) / 100;
            level2 = mEqualizer.getBandLevel((short) 1) / 100;
            level3 = mEqualizer.getBandLevel((short) 2) / 100;
            level4 = mEqualizer.getBandLevel((short) 3) / 100;
            level5 = mEqualizer.getBandLevel((short) 4) / 100;
        }
        mDb01.setText(String.format(Locale.US,"%ddb",level1));
        mDb02.setText(String.format(Locale.US,"%ddb",level2));
        mDb03.setText(String.format(Locale.US,"%ddb",level3));
        mDb04.setText(String.format(Locale.US,"%ddb",level4));
        mDb05.setText(String.format(Locale.US,"%ddb",level5));
        // Shifts dB back to slider progress. With mHzMax 30, -3 dB gives progress 12.
        mSeekBarHz01.setProgress(level1 + mHzMax / 2);
        mSeekBarHz02.setProgress(level2 + mHzMax / 2);
        mSeekBarHz03.setProgress(level3 + mHzMax / 2);
        mSeekBarHz04.setProgress(level4 + mHzMax / 2);
        mSeekBarHz05.setProgress(level5 + mHzMax / 2);
    }

    /**
     * Visibility depends only on the ads setting; when ads are on but no banner was created
     * because the device was offline, both views are shown and nothing is loaded into the frame.
     */
    private void showAd() {
        // 広告の設定
        int adsType = PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getInt("key_ads_type", 1);
        if (adsType == 0) {
            mOfflineBanner.setVisibility(View.GONE);
            mAdBannerFrame.setVisibility(View.GONE);
        } else {
            mOfflineBanner.setVisibility(View.VISIBLE);
            mAdBannerFrame.setVisibility(View.VISIBLE);
            // Loading is requested on each resume; playback starts from the load listener once
            // info arrives.
            if (mAdBanner != null) mAdBanner.load();
        }
    }
}
