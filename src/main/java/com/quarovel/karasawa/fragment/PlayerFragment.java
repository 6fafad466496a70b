/*
 * Plays a chosen media file full screen, with the other files of its folder as a playlist.
 * onViewCreated builds the MediaPlayer, wires the controls, builds the playlist and calls
 * prepareMediaPlayer, whose asynchronous preparation ends in the prepared listener that sizes the
 * video and starts playback. Completion, the next and previous buttons and broadcast actions move
 * mCurrentIndex and prepare again according to the repeat mode. Shared preferences hold settings
 * and per-file resume positions, and three Handlers poll the position, run the sleep timer and
 * broadcast state each second. Controls hide through hideUi on Android R and later, and through
 * system UI flags before it.
 */
package com.quarovel.karasawa.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.activity.EqualizerActivity;
import com.quarovel.karasawa.activity.PlayerActivity;
import com.quarovel.karasawa.activity.PlaylistActivity;
import com.quarovel.karasawa.activity.SettingsActivity;
import com.quarovel.karasawa.dialog.DialogListener;
import com.quarovel.karasawa.dialog.ListDialogFragment;
import com.quarovel.karasawa.dialog.MessageDialogFragment;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.entity.NotificationService;
import com.quarovel.karasawa.entity.SearchFileManager;
import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.Logger;
import com.quarovel.karasawa.util.MyUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PlayerFragment extends Fragment implements Constants, DialogListener,
        TextureView.SurfaceTextureListener {

    /**
     * Shared instance created lazily by getInstance; once it exists every later call returns this
     * same object, so values set through setFilePath or setCurrentIndex stay on it until changed.
     */
    private static PlayerFragment sInstance;

    /**
     * Not synchronized: the null check and the assignment are two steps, so it is meant to be
     * called from one thread, such as the main thread.
     */
    public static PlayerFragment getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerFragment();
        }
        return sInstance;
    }

    /**
     * Assigned from getActivity in onViewCreated. The player listeners, preference lookups, toasts
     * and every finish call read it when they run, not when they are created.
     */
    private Activity mActivity;

    /**
     * The file asked for through setFilePath. onViewCreated builds the playlist from this file's
     * folder, and prepareMediaPlayer offers to resume only when the entry being prepared has
     * exactly this path.
     */
    private String mFilePath;
    /**
     * Created in onViewCreated and set to null after release, either on an early exit in
     * onViewCreated or in onDestroy; isAlive reports whether it is still held.
     */
    private MediaPlayer mMediaPlayer;
    // Set when a file plays to the end and cleared by the next start, so onDestroy stores no
    // position for a file that completed.
    private boolean mIsCompleted;

    /**
     * The fragment is this view's surface texture listener: the player draws into the texture once
     * it is available, and updateVideoSize resizes the view to the video's shape.
     */
    private TextureView mTextureView;

    private Button mButtonUnlock;
    private ImageView mAudioIcon;
    private Button mButtonRepeat;
    private Button mButtonShuffle;
    private Button mButtonTimer;
    private Button mButtonPlaylist;
    private Button mButtonSettings;
    private Button mButtonLock;
    private Button mButtonPrevious;
    private Button mButtonPlay;
    private Button mButtonNext;
    private Button mButtonRotate;
    private Button mButtonEqualizer;
    private Button mButtonBrightness;
    private Button mButtonSoundVolume;
    private Button mButtonFastForwardTenSec;
    private Button mButtonRewindTenSec;

    private View mDecorView;
    private View mTopArea;
    private View mBottomArea;
    private View mLeftView;
    private View mRightView;
    private View mLeftArea;
    private View mRightArea;
    private TextView mInformation;
    private TextView mTitle;
    private TextView mTime;
    private TextView mSpeed;
    private TextView mCurrentSpeed;
    private TextView mCurrentBrightness;
    private TextView mCurrentSoundVolume;
    private SeekBar mSeekBarSpeed;
    private SeekBar mSeekBarBrightness;
    private SeekBar mSeekBarSoundVolume;
    private SeekBar mSeekBar;

    private PhoneStateListener mPhoneStateListener;
    /**
     * Files in play order, shuffled when shuffle is on; mCurrentIndex points into this list, never
     * into mOriginalPlaylist.
     */
    private List<File> mPlaylist;
    /**
     * Copy of the folder order taken when the playlist is built; turning shuffle off copies it
     * back into mPlaylist.
     */
    private List<File> mOriginalPlaylist;
    private int mCurrentIndex;

    /**
     * Only created on Android M and later; it keeps the chosen speed so the prepared listener can
     * apply it again to each newly prepared file.
     */
    private PlaybackParams mPlaybackParams;
    /**
     * Length of the current file in milliseconds, read when preparation finishes. The seek bar
     * uses it as its maximum, so seek bar progress is a position in milliseconds.
     */
    private int mDuration;

    // 0: repeat off, 1: repeat all, 2: repeat one
    private int mRepeatType;
    // 0: off, 1: 15 min, 2: 30 min, 3: 60 min, 4: 90 min, 5: 120 min
    private int mTimerType;
    private boolean mIsShuffle;
    private boolean mIsLock;
    private boolean mIsLandscape;
    /**
     * Records that playback was running before a pause made by a seek bar drag, a swipe or a
     * ringing call. Whoever later finds it true clears it and calls start, so playback resumes
     * only if it had been running.
     */
    private boolean mIsPlaying;
    /**
     * Set while a slider panel or the seek bar is in use, so the next delayed auto-hide leaves the
     * controls up; that delayed task then clears it, so one edit postpones one auto-hide.
     */
    private boolean mIsEditing;
    /**
     * True while the controls are shown. On Android R the root touch listener toggles on it;
     * setSystemUiVisibility only applies the hiding flags while it is true.
     */
    private boolean mIsDecorViewVisible;

    /**
     * Runs mChangeTime every 100 ms while the fragment is resumed.
     */
    private Handler mChangeTimeHandler;
    /**
     * Holds at most one pending mSleepTimer, since setTimer removes the old one before posting.
     */
    private Handler mSleepTimerHandler;
    /**
     * Runs mUpdateNotification once a second from onViewCreated until onDestroy removes it.
     */
    private Handler mUpdateNotificationHandler;

    private GestureDetector mGestureDetector;

    /**
     * Both effects are attached to the player's audio session; they are created by setEqualizer,
     * or the equalizer alone by onClickEqualizer.
     */
    private Equalizer mEqualizer;
    private BassBoost mBassBoost;

    /**
     * Receives the control actions sent inside the app through LocalBroadcastManager; registered
     * at the end of onViewCreated and unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflates the layout and looks up views; the player, listeners and playlist are set
        // up in onViewCreated, which runs after this returns.
        super.onCreateView(inflater, container, savedInstanceState);

        mRootView = inflater.inflate(R.layout.fragment_player, container, false);

        mAudioIcon = mRootView.findViewById(R.id.audio_icon);
        mTextureView = mRootView.findViewById(R.id.texture_view);

        mTopArea = mRootView.findViewById(R.id.top_area);
        mBottomArea = mRootView.findViewById(R.id.bottom_area);
        mLeftView = mRootView.findViewById(R.id.left_view);
        mRightView = mRootView.findViewById(R.id.right_view);
        mLeftArea = mRootView.findViewById(R.id.left_area);
        mRightArea = mRootView.findViewById(R.id.right_area);

        mButtonUnlock = mRootView.findViewById(R.id.unlock);
        mButtonRepeat = mRootView.findViewById(R.id.repeat);
        mButtonShuffle = mRootView.findViewById(R.id.shuffle);
        mButtonTimer = mRootView.findViewById(R.id.timer);
        mButtonPlaylist = mRootView.findViewById(R.id.playlist);
        mButtonSettings = mRootView.findViewById(R.id.settings);
        mButtonLock = mRootView.findViewById(R.id.lock);
        mButtonPrevious = mRootView.findViewById(R.id.previous);
        mButtonPlay = mRootView.findViewById(R.id.play);
        mButtonNext = mRootView.findViewById(R.id.next);
        mButtonRotate = mRootView.findViewById(R.id.rotate);
        mButtonEqualizer = mRootView.findViewById(R.id.equalizer);
        mButtonBrightness = mRootView.findViewById(R.id.brightness);
        mButtonSoundVolume = mRootView.findViewById(R.id.sound_volume);
        mButtonFastForwardTenSec = mRootView.findViewById(R.id.fast_forward_ten_sec);
        mButtonRewindTenSec = mRootView.findViewById(R.id.rewind_ten_sec);

        mInformation = mRootView.findViewById(R.id.information);
        mTitle = mRootView.findViewById(R.id.title);
        mTime = mRootView.findViewById(R.id.time);
        mSpeed = mRootView.findViewById(R.id.speed);
        mCurrentSpeed = mRootView.findViewById(R.id.current_speed);
        mCurrentBrightness = mRootView.findViewById(R.id.current_brightness);
        mCurrentSoundVolume = mRootView.findViewById(R.id.current_sound_volume);
        mSeekBarSpeed = mRootView.findViewById(R.id.seek_bar_speed);
        mSeekBarBrightness = mRootView.findViewById(R.id.seek_bar_brightness);
        mSeekBarSoundVolume = mRootView.findViewById(R.id.seek_bar_sound_volume);
        mSeekBar = mRootView.findViewById(R.id.seek_bar);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // A new player for each created view. The music stream is used so that the volume slider,
        // which adjusts STREAM_MUSIC, changes this player's loudness.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Runs after prepareAsync finishes. The view is sized and the title and duration set
        // first, then the stored speed is applied on M and later, and only then does playback
        // start.
        mMediaPlayer.setOnPreparedListener(mediaPlayer -> {

            updateVideoSize();

            mTitle.setText(getTitle());
            // Duration in milliseconds becomes the seek bar maximum, so a progress of 90000 on the
            // bar means 1:30 into the file.
            mDuration = mediaPlayer.getDuration();
            mSeekBar.setMax(mDuration);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mMediaPlayer.setPlaybackParams(mPlaybackParams);
            }

            start();
        });

        // On reaching the end, the file's resume position is removed so it will not offer to
        // resume, then playback moves on through onClickNext or the screen closes. onClickNext
        // follows the repeat mode, so repeat one plays the same file again and repeat off closes
        // after the last file.
        mMediaPlayer.setOnCompletionListener(mediaPlayer -> {

            mIsCompleted = true;

            File file = null;
            // An empty or missing playlist leaves file null, and then no resume key is removed.
            if (mPlaylist != null && mPlaylist.size() > 0) {
                file = mPlaylist.get(mCurrentIndex);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

            if (file != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("key_resume_playback_" + file.getPath());
                editor.apply();
            }

            if (sharedPreferences.getBoolean("key_continuous_playback", true)) {
                onClickNext();
            } else {
                mActivity.finish();
            }
        });

        // Set here, after the two player listeners are created; neither can run before
        // prepareAsync is called further down this method, so they always find it set.
        mActivity = getActivity();

        // On finger lift, playback paused by a swipe resumes and the position overlay goes away.
        // On Android R and later a tap also toggles the controls here. Every event, the lift
        // included, is then passed to the gesture detector.
        mRootView.setOnTouchListener((view1, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                // mIsPlaying is set by onScroll when a swipe pauses playback.
                if (mIsPlaying) {
                    mIsPlaying = false;
                    start();
                }

                mInformation.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    if (!mIsDecorViewVisible) {

                        // While locked a tap shows only the unlock button, and hideUi takes it
                        // away after one second.
                        if (mIsLock) {

                            mButtonUnlock.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(this::hideUi, 1000);

                        } else {

                            mIsDecorViewVisible = true;
                            mTopArea.setVisibility(View.VISIBLE);
                            mBottomArea.setVisibility(View.VISIBLE);

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                            // The side controls default to shown. This branch only runs on Android
                            // R, so in landscape the side strips end up GONE here while the side
                            // areas are shown.
                            if (sharedPreferences.getBoolean("key_sub_controller", true)) {
                                if (mIsLandscape) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        mLeftView.setVisibility(View.GONE);
                                        mRightView.setVisibility(View.GONE);
                                    } else {
                                        mLeftView.setVisibility(View.VISIBLE);
                                        mRightView.setVisibility(View.VISIBLE);
                                    }
                                }
                                mLeftArea.setVisibility(View.VISIBLE);
                                mRightArea.setVisibility(View.VISIBLE);
                            }

                            // The description dialog appears once: the flag is stored right after
                            // the first showing.
                            if (!sharedPreferences.getBoolean("key_first_description", false)) {
                                showFirstDescription();
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("key_first_description", true);
                                editor.apply();
                            }

                            // After three seconds the controls hide if auto-hide is on and nothing
                            // was edited; mIsEditing is cleared either way. The preferences object
                            // is the one captured above, so the setting is read when the task
                            // runs.
                            new Handler().postDelayed(() -> {
                                if (sharedPreferences.getBoolean("key_ui_auto_hide", false)
                                        && !mIsEditing) {
                                    hideUi();
                                }
                                mIsEditing = false;
                            }, 3000);
                        }
                    } else {
                        // A tap while the controls are up hides them.
                        mIsDecorViewVisible = false;
                        hideUi();
                    }
                }
            }

            // onDown returns true, so the detector keeps receiving the rest of each gesture and
            // can report taps and scrolls.
            return mGestureDetector.onTouchEvent(motionEvent);
        });

        // The same tint is applied again in recolorAll on every resume.
        mAudioIcon.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_file_type_music, 4));

        // Shuffle and timer start dimmed; setUserDefault and recolorAll raise them to full opacity
        // when active.
        mButtonShuffle.setAlpha(0.5f);
        mButtonTimer.setAlpha(0.5f);

        // The unlock and lock buttons both call onClickLock, which toggles mIsLock.
        mButtonUnlock.setOnClickListener(view1 -> onClickLock());
        mButtonRepeat.setOnClickListener(view1 -> onClickRepeat());
        mButtonShuffle.setOnClickListener(view1 -> onClickShuffle());
        mButtonTimer.setOnClickListener(view1 -> onClickTimer());
        mButtonPlaylist.setOnClickListener(view1 -> onClickPlaylist());
        mButtonSettings.setOnClickListener(view1 -> onClickSettings());
        mButtonLock.setOnClickListener(view1 -> onClickLock());
        mButtonPrevious.setOnClickListener(view1 -> onClickPrevious());
        mButtonPlay.setOnClickListener(view1 -> onClickPlay());
        mButtonNext.setOnClickListener(view1 -> onClickNext());
        mButtonRotate.setOnClickListener(view1 -> onClickRotate());
        mButtonEqualizer.setOnClickListener(view1 -> onClickEqualizer());
        mButtonBrightness.setOnClickListener(view1 -> onClickBrightness());
        mButtonSoundVolume.setOnClickListener(view1 -> onClickSoundVolume());
        mButtonFastForwardTenSec.setOnClickListener(view1 -> onClickFastForwardTenSec());
        mButtonRewindTenSec.setOnClickListener(view1 -> onClickRewindTenSec());

        // Press feedback: half opacity on touch down, full on lift. Returning false leaves the
        // event unconsumed, so the click listener still fires.
        mButtonUnlock.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonUnlock.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonUnlock.setAlpha(1.0f);
            }
            return false;
        });

        mButtonRepeat.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonRepeat.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonRepeat.setAlpha(1.0f);
            }
            return false;
        });

        mButtonShuffle.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonShuffle.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonShuffle.setAlpha(1.0f);
            }
            return false;
        });

        // Unlike the other buttons, the timer only returns to full opacity on lift when a timer is
        // set, so it stays dimmed while off.
        mButtonTimer.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonTimer.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (mTimerType != 0) {
                    mButtonTimer.setAlpha(1.0f);
                }
            }
            return false;
        });

        mButtonPlaylist.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonPlaylist.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonPlaylist.setAlpha(1.0f);
            }
            return false;
        });

        mButtonSettings.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonSettings.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonSettings.setAlpha(1.0f);
            }
            return false;
        });

        mButtonLock.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonLock.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonLock.setAlpha(1.0f);
            }
            return false;
        });

        mButtonPrevious.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonPrevious.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonPrevious.setAlpha(1.0f);
            }
            return false;
        });

        mButtonPlay.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonPlay.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonPlay.setAlpha(1.0f);
            }
            return false;
        });

        mButtonNext.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonNext.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonNext.setAlpha(1.0f);
            }
            return false;
        });

        mButtonRotate.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonRotate.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonRotate.setAlpha(1.0f);
            }
            return false;
        });

        mButtonEqualizer.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonEqualizer.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonEqualizer.setAlpha(1.0f);
            }
            return false;
        });

        mButtonBrightness.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonBrightness.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonBrightness.setAlpha(1.0f);
            }
            return false;
        });

        mButtonSoundVolume.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonSoundVolume.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonSoundVolume.setAlpha(1.0f);
            }
            return false;
        });

        mButtonFastForwardTenSec.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonFastForwardTenSec.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonFastForwardTenSec.setAlpha(1.0f);
            }
            return false;
        });

        mButtonRewindTenSec.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonRewindTenSec.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mButtonRewindTenSec.setAlpha(1.0f);
            }
            return false;
        });

        // The speed panel opens only on Android M and later and only when MyUtil.getFileType
        // reports 2 for the current title; otherwise a toast names which condition failed.
        // mIsEditing keeps the next auto-hide from closing the open panel.
        mSpeed.setOnClickListener(view1 -> {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (MyUtil.getFileType(getTitle()) == 2) {
                    mIsEditing = true;
                    mLeftArea.setVisibility(View.GONE);
                    mRightArea.setVisibility(View.GONE);
                    mCurrentSpeed.setVisibility(View.VISIBLE);
                    mSeekBarSpeed.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(mActivity, R.string.change_playback_speed_file,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mActivity, R.string.change_playback_speed_os, Toast.LENGTH_SHORT)
                        .show();
            }
        });

        // Progress runs 0 to 29 and maps to (progress + 1) * 0.1, so 0 is 0.1x, 9 is 1.0x and 29
        // is 3.0x.
        mSeekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) { // ユーザー操作
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (MyUtil.getFileType(getTitle()) == 2) {
                            // Example: progress 14 gives 15 * 0.1, shown as "1.5 x" and passed to
                            // the player as 1.5f.
                            BigDecimal bigDecimal = BigDecimal.valueOf((progress + 1) * 0.1);
                            bigDecimal.setScale(1, BigDecimal.ROUND_DOWN);
                            mSpeed.setText(String.format(Locale.US, "%1$.1f x", bigDecimal.floatValue()));
                            mCurrentSpeed.setText(mSpeed.getText());
                            mPlaybackParams.setSpeed(bigDecimal.floatValue());
                            mMediaPlayer.setPlaybackParams(mPlaybackParams);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the speed bar resumes playback, so the new speed can be heard while
                // dragging.
                start();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored as progress, not as speed; setUserDefault reads it back and converts it
                // with the same formula.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("key_player_speed", seekBar.getProgress());
                editor.apply();
            }
        });

        // Only active when brightness changes are allowed in settings. Progress 0 to 10 becomes a
        // window brightness of progress / 10, so 5 gives 0.5; the window value, not the system
        // setting, is changed.
        mSeekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) { // ユーザー操作
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    if (!sharedPreferences.getBoolean("key_change_brightness", false)) {
                        return;
                    }
                    if (MyUtil.getFileType(getTitle()) == 2) {
                        WindowManager.LayoutParams layoutParams = mActivity.getWindow().getAttributes();
                        layoutParams.screenBrightness = progress / 10.0f;
                        mActivity.getWindow().setAttributes(layoutParams);
                        mCurrentBrightness.setText(String.format(Locale.US, "%d", progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("key_player_brightness", seekBar.getProgress());
                editor.apply();
            }
        });

        mSeekBarSoundVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Volume at the start of the drag and after each change, in the same steps as the
            // stream's volume index.
            private int mCurrentProgress;
            private AudioManager mAudioManager;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) { // ユーザー操作
                    // AdjustVolumeのdirectionは-1か、1を渡す、0をわたすとボリューム変更ができない
                    final int direction = progress > mCurrentProgress ? 1 : progress < mCurrentProgress ? -1 : 0;

                    if (mAudioManager != null) {
                        // One step a unit, so a jump of several units moves the volume as far.
                        for (int step = mCurrentProgress; step != progress; step += direction) {
                            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
                        }
                        mCurrentSoundVolume.setText(String.format(Locale.US, "%d", progress));
                    }
                    // Updated even without an audio manager, so the next change is measured from
                    // the last position shown.
                    mCurrentProgress = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mCurrentProgress = mSeekBarSoundVolume.getProgress();
                // Taken at touch start, so adjustments during the drag start from the volume the
                // bar showed then.
                mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Because the bar's maximum is the duration, progress is used directly as the seek target
        // in milliseconds. A drag pauses playback, remembers whether it was playing and resumes on
        // release.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) { // ユーザー操作
                    mMediaPlayer.seekTo(progress);
                    changeTime(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // mIsEditing also keeps a pending auto-hide from closing the controls during the
                // drag.
                mIsEditing = true;
                mIsPlaying = mMediaPlayer.isPlaying();
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (mIsPlaying) {
                    mIsPlaying = false;
                    start();
                }

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                // With auto-hide on, releasing the bar hides the controls at once: hideUi on R and
                // later, system flags before it.
                if (sharedPreferences.getBoolean("key_ui_auto_hide", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        hideUi();
                    } else {
                        setSystemUiVisibility();
                    }
                }
            }
        });

        // Kept for setSystemUiVisibility, which sets the hiding flags on this view.
        mDecorView = mActivity.getWindow().getDecorView();

        // Used before Android R: when the system bars come back the controls follow them, or only
        // the unlock button while locked. mIsDecorViewVisible stays false for one second, so a tap
        // in that second does not hide the bars again; after it, a single tap hides them.
        mDecorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this branch runs only when no hiding flag remains
            // set.
            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {

                if (mIsLock) {

                    mButtonUnlock.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(() -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            hideUi();
                        } else {
                            setSystemUiVisibility();
                        }
                    }, 1000);

                } else {

                    mIsDecorViewVisible = false;
                    mTopArea.setVisibility(View.VISIBLE);
                    mBottomArea.setVisibility(View.VISIBLE);

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    if (sharedPreferences.getBoolean("key_sub_controller", true)) {
                        if (mIsLandscape) {
                            mLeftView.setVisibility(View.VISIBLE);
                            mRightView.setVisibility(View.VISIBLE);
                        }
                        mLeftArea.setVisibility(View.VISIBLE);
                        mRightArea.setVisibility(View.VISIBLE);
                    }

                    if (!sharedPreferences.getBoolean("key_first_description", false)) {
                        showFirstDescription();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("key_first_description", true);
                        editor.apply();
                    }

                    // Before this runs, setSystemUiVisibility does nothing, so the bars stay up
                    // for at least a second.
                    new Handler().postDelayed(() -> mIsDecorViewVisible = true, 1000);

                    new Handler().postDelayed(() -> {
                        if (sharedPreferences.getBoolean("key_ui_auto_hide", false)
                                && !mIsEditing) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                hideUi();
                            } else {
                                setSystemUiVisibility();
                            }
                        }
                        mIsEditing = false;
                    }, 3000);
                }

            } else {

                // The controls go with the bars, so the next tap shows them again.
                mIsDecorViewVisible = false;
                mButtonUnlock.setVisibility(View.GONE);
                mTopArea.setVisibility(View.GONE);
                mBottomArea.setVisibility(View.GONE);
                mLeftView.setVisibility(View.GONE);
                mRightView.setVisibility(View.GONE);
                mLeftArea.setVisibility(View.GONE);
                mRightArea.setVisibility(View.GONE);
                mCurrentSpeed.setVisibility(View.GONE);
                mCurrentBrightness.setVisibility(View.GONE);
                mCurrentSoundVolume.setVisibility(View.GONE);
                mSeekBarSpeed.setVisibility(View.GONE);
                mSeekBarBrightness.setVisibility(View.GONE);
                mSeekBarSoundVolume.setVisibility(View.GONE);
            }
        });

        // Taps and swipes before Android R; on R and later the root touch listener handles taps,
        // and swipes do nothing.
        mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                // Reapplies the hiding flags, which only takes effect while mIsDecorViewVisible is
                // true.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    setSystemUiVisibility();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {

                // A locked screen ignores swipes. Otherwise playback pauses, and mIsPlaying
                // records it so the finger lift in the root touch listener resumes it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                    if (mIsLock) {
                        return true;
                    }

                    if (mMediaPlayer.isPlaying()) {
                        mIsPlaying = true;
                        pause();
                    }

                    int currentPosition = mMediaPlayer.getCurrentPosition();

                    // Past the end, only swipes with a positive distanceX are allowed, which move
                    // the position back.
                    if (currentPosition <= mDuration || distanceX > 0) {

                        // The shown time is the position read before this swipe's seek; 125000 ms
                        // gives 2 minutes and 5 seconds, shown as "02:05".
                        int timeSecond = currentPosition / 1000;
                        int timeMinute = timeSecond / 60;
                        timeSecond = timeSecond - timeMinute * 60;

                        if (mInformation.getVisibility() != View.VISIBLE) {
                            mInformation.setVisibility(View.VISIBLE);
                        }

                        mInformation.setText(String.format(Locale.US, "%02d:%02d", timeMinute, timeSecond));

                        // Horizontal swipe seeks through the media
                        mMediaPlayer.seekTo(currentPosition - (int) distanceX * 100);
                    }
                }
                return true;
            }
        });

        mTextureView.setSurfaceTextureListener(this);

        // Default speed 1.0x: progress 9 on a bar of 0 to 29, matching the formula in the speed
        // listener.
        mSpeed.setText("1.0 x");
        mCurrentSpeed.setText("1.0 x");
        mSeekBarSpeed.setMax(29);
        mSeekBarSpeed.setProgress(9);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The stored brightness is applied at start only when allowed; the default 5 gives a
        // window brightness of 0.5.
        if (sharedPreferences.getBoolean("key_change_brightness", false)) {
            WindowManager.LayoutParams layoutParams = mActivity.getWindow().getAttributes();
            int brightness = sharedPreferences.getInt("key_player_brightness", 5);
            layoutParams.screenBrightness = brightness / 10.0f;
            mActivity.getWindow().setAttributes(layoutParams);
            mCurrentBrightness.setText(String.format(Locale.US, "%d", brightness));
            mSeekBarBrightness.setMax(10);
            mSeekBarBrightness.setProgress(brightness);
        }

        // Defaults first; setUserDefault below replaces repeat and shuffle with the stored
        // choices.
        mRepeatType = 1;

        mTimerType = 0;
        mIsShuffle = false;
        mIsLock = false;
        mIsLandscape = false;
        mIsPlaying = false;
        mIsEditing = false;
        mIsDecorViewVisible = true;

        mChangeTimeHandler = new Handler();
        mSleepTimerHandler = new Handler();

        // Only created where setPlaybackParams exists; every use of mPlaybackParams checks the
        // same version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPlaybackParams = new PlaybackParams();
            mPlaybackParams.setSpeed(1.0f);
        }

        // With no file the player is released at once and the screen closes; the return skips
        // building the playlist.
        if (mFilePath == null || mFilePath.isEmpty()) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mActivity.finish();
            return;
        }

        // Files for which MyUtil.getFileType reports 3 are played only when the key_music_file
        // setting allows it; otherwise the screen closes after a toast.
        if (MyUtil.getFileType(mFilePath) == 3) {
            if (!sharedPreferences.getBoolean("key_music_file", false)) {
                Toast.makeText(mActivity, R.string.music_file_error_message, Toast.LENGTH_SHORT)
                        .show();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mActivity.finish();
                return;
            }
        }

        File file = new File(mFilePath);
        // The playlist is the folder listing from SearchFileManager, and the start index is found
        // by File equality with the requested file.
        mPlaylist = SearchFileManager.searchFiles(mActivity, file.getParent());
        mOriginalPlaylist = new ArrayList<>();
        mOriginalPlaylist.addAll(mPlaylist);
        mCurrentIndex = mPlaylist.indexOf(file);

        // Preparation starts before setUserDefault, which may shuffle; the current file is moved
        // to the front then, so index 0 still names the file being prepared.
        prepareMediaPlayer();
        setSystemUiVisibility();
        setUserDefault();

        // onClickRotate below flips this value, so true here ends in portrait and false in
        // landscape. On R and later the screen always starts in portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mIsLandscape = sharedPreferences.getBoolean("key_player_orientation", true);
        } else {
            mIsLandscape = true;
        }

        onClickRotate();

        if (sharedPreferences.getBoolean("key_enable_equalizer", false)) {
            setEqualizer();
        }

        // Created lazily by getPhoneStateListener in onStart.
        mPhoneStateListener = null;
        mUpdateNotificationHandler = new Handler();
        // The first state broadcast goes out one second after the view is set up.
        mUpdateNotificationHandler.postDelayed(mUpdateNotification, 1000);

        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra names the action; stop finishes the screen, and onDestroy then
                // releases the player.
                String action = intent.getStringExtra("com.quarovel.karasawa.action_key");
                switch (action) {
                    case "com.quarovel.karasawa.action_previous":
                        onClickPrevious();
                        break;
                    case "com.quarovel.karasawa.action_play":
                        onClickPlay();
                        break;
                    case "com.quarovel.karasawa.action_pause":
                        mMediaPlayer.pause();
                        break;
                    case "com.quarovel.karasawa.action_next":
                        onClickNext();
                        break;
                    case "com.quarovel.karasawa.action_stop":
                        stop();
                }
            }
        };

        // Registered only with the app's local broadcast manager, so only broadcasts sent inside
        // the app arrive.
        IntentFilter intentFilter = new IntentFilter("com.quarovel.karasawa.action_intent");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver, intentFilter);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Registers for call state changes on each start; getPhoneStateListener hands back the
        // same listener every time.
        TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(getPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Colors are read again on each resume, so a change made in the settings screen shows when
        // it returns.
        recolorAll();

        // Removing first ensures only one polling chain runs, even after repeated resumes.
        mChangeTimeHandler.removeCallbacks(mChangeTime);
        mChangeTimeHandler.postDelayed(mChangeTime, 100);

        // Only a file with video dimensions is resized; audio-only files report a width and height
        // of 0.
        if (mMediaPlayer.getVideoWidth() > 0 && mMediaPlayer.getVideoHeight() > 0) {
            updateVideoSize();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Background playback defaults to on; the notification service starts only when there is
        // something to play, and otherwise it is told to stop.
        if (sharedPreferences.getBoolean("key_background_playback", true)) {
            if (mPlaylist.size() > 0) {
                startService();
            }
        } else {
            stopService();
        }

        // Position polling stops while the screen is not in front and restarts in onResume.
        mChangeTimeHandler.removeCallbacks(mChangeTime);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Callbacks are removed before the player is released, because mChangeTime and
        // mUpdateNotification both read mMediaPlayer.
        mChangeTimeHandler.removeCallbacks(mChangeTime);
        mSleepTimerHandler.removeCallbacks(mSleepTimer);
        if (mUpdateNotificationHandler != null && mUpdateNotification != null) {
            mUpdateNotificationHandler.removeCallbacks(mUpdateNotification);
        }

        stopService();

        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);

        // The call-state listener registered in onStart goes with the player.
        TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && mPhoneStateListener != null) {
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (mMediaPlayer != null) {

            File file = null;
            if (mPlaylist != null && mPlaylist.size() > 0) {
                file = mPlaylist.get(mCurrentIndex);
            }

            // The position is stored before stop and release, while the player can still report
            // it. It is keyed by path, matching the key read in prepareMediaPlayer. A file that
            // played to the end keeps none.
            if (file != null && !mIsCompleted) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("key_resume_playback_" + file.getPath(),
                        mMediaPlayer.getCurrentPosition());
                editor.apply();
            }

            // The fragment outlives this screen, so the effects are dropped with their release and
            // a later player without the equalizer finds none to release. onClickEqualizer may
            // create the equalizer alone, so each is checked on its own.
            if (mEqualizer != null) {
                mEqualizer.release();
                mEqualizer = null;
            }
            if (mBassBoost != null) {
                mBassBoost.release();
                mBassBoost = null;
            }
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Lazily created and then reused, so the same object can be registered in onStart and
     * unregistered in onDestroy. A ringing call records whether playback was running and pauses;
     * when the call ends, playback resumes if it had been running. Answering only pauses and
     * leaves the flag recorded on ringing untouched.
     */
    private PhoneStateListener getPhoneStateListener() {
        if (mPhoneStateListener == null) {
            mPhoneStateListener = new PhoneStateListener() {

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE: // 着信前
                            if (mIsPlaying) {
                                mIsPlaying = false;
                                start();
                            }
                            break;
                        case TelephonyManager.CALL_STATE_RINGING: // 呼び出し中
                            if (mMediaPlayer != null) {
                                mIsPlaying = mMediaPlayer.isPlaying();
                            }
                            pause();
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK: // 通話中
                            pause();
                            break;
                    }
                }
            };
        }
        return mPhoneStateListener;
    }

    /**
     * One-button, non-cancelable notice; onDialogAction has no branch for its tag, so closing it
     * only dismisses it.
     */
    private void showFirstDescription() {

        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(0,
                R.drawable.ic_settings_sub_controller,
                getString(R.string.please_check), getString(R.string.first_description));

        messageDialogFragment.setCancelable(false);
        messageDialogFragment.setDialogListener(this);

        messageDialogFragment.show(getFragmentManager(), getString(R.string.please_check));
    }

    /**
     * Redraws each icon tinted through MyUtil.getColoredDrawable and reapplies the icons and
     * opacity that depend on repeat, shuffle, timer and play state. Text and seek bar colors come
     * from ColorDataManager entries 9, 10 and 11, parsed with Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse.
     */
    private void recolorAll() {

        mAudioIcon.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_file_type_music, 4));
        mButtonUnlock.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_lock, 8));
        mButtonPlaylist.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_playlist, 8));
        mButtonSettings.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_settings, 8));
        mButtonLock.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_unlock, 8));
        mButtonPrevious.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_previous, 8));
        mButtonNext.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_next, 8));
        mButtonRotate.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_rotate, 8));
        mButtonEqualizer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_equalizer, 8));
        mButtonBrightness.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_brightness, 8));
        mButtonSoundVolume.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_sound_volume, 8));
        mButtonFastForwardTenSec.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_fast_forward_ten_sec,
                8));
        mButtonRewindTenSec.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_rewind_ten_sec,
                8));

        switch (mRepeatType) {
            case 0: // repeat off
                mButtonRepeat.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_repeat_off, 8));
                mButtonRepeat.setAlpha(0.5f);
                break;
            case 1: // repeat all
                mButtonRepeat.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_repeat_all, 8));
                mButtonRepeat.setAlpha(1.0f);
                break;
            case 2: // repeat one
                mButtonRepeat.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_repeat_one, 8));
                mButtonRepeat.setAlpha(1.0f);
                break;
        }

        if (mIsShuffle) {
            mButtonShuffle.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_shuffle_on, 8));
            mButtonShuffle.setAlpha(1.0f);
        } else {
            mButtonShuffle.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_shuffle_off, 8));
            mButtonShuffle.setAlpha(0.5f);
        }

        switch (mTimerType) {
            case 0:
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_off, 8));
                mButtonTimer.setAlpha(0.5f);
                break;
            case 1:
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_15, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
            case 2:
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_30, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
            case 3:
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_60, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
            case 4:
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_90, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
            case 5:
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_120, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
        }

        // The play icon shows only for an existing player that is not playing; a null player gets
        // the pause icon.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mButtonPlay.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_play, 8));
        } else {
            mButtonPlay.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_pause, 8));
        }

        String textColorPrimary = ColorDataManager.getColorData(mActivity, 9);
        String seekBarSecondary = ColorDataManager.getColorData(mActivity, 10);
        String seekBarPrimary = ColorDataManager.getColorData(mActivity, 11);

        mInformation.setTextColor(Color.parseColor(textColorPrimary));
        mTitle.setTextColor(Color.parseColor(textColorPrimary));
        mTime.setTextColor(Color.parseColor(textColorPrimary));
        mSpeed.setTextColor(Color.parseColor(textColorPrimary));
        mCurrentSpeed.setTextColor(Color.parseColor(textColorPrimary));
        mSeekBarSpeed.getProgressDrawable().setColorFilter(Color.parseColor(seekBarSecondary), PorterDuff.Mode.SRC_IN);
        mSeekBarSpeed.getThumb().setColorFilter(Color.parseColor(seekBarPrimary), PorterDuff.Mode.SRC_IN);
        mCurrentBrightness.setTextColor(Color.parseColor(textColorPrimary));
        mSeekBarBrightness.getProgressDrawable().setColorFilter(Color.parseColor(seekBarSecondary), PorterDuff.Mode.SRC_IN);
        mSeekBarBrightness.getThumb().setColorFilter(Color.parseColor(seekBarPrimary), PorterDuff.Mode.SRC_IN);
        mCurrentSoundVolume.setTextColor(Color.parseColor(textColorPrimary));
        mSeekBarSoundVolume.getProgressDrawable().setColorFilter(Color.parseColor(seekBarSecondary), PorterDuff.Mode.SRC_IN);
        mSeekBarSoundVolume.getThumb().setColorFilter(Color.parseColor(seekBarPrimary), PorterDuff.Mode.SRC_IN);
        mSeekBar.getProgressDrawable().setColorFilter(Color.parseColor(seekBarSecondary), PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(Color.parseColor(seekBarPrimary), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Example: position 125000 and duration 3723000 show "02:05 / 62:03"; minutes are not split
     * into hours. The seek bar moves to the same position, so both stay in step with the player.
     */
    private void changeTime(int currentPosition) {

        int durationTimeMinute = mDuration / 1000 / 60;
        int durationTimeSecond = mDuration / 1000 - durationTimeMinute * 60;
        int currentTimeMinute = currentPosition / 1000 / 60;
        int currentTimeSecond = currentPosition / 1000 - currentTimeMinute * 60;

        mTime.setText(
                String.format(Locale.US, "%02d:%02d / %02d:%02d", currentTimeMinute, currentTimeSecond,
                        durationTimeMinute, durationTimeSecond));

        mSeekBar.setProgress(currentPosition);
    }

    /**
     * Both service calls go through startService; only the action string differs, so stopping is a
     * request the service handles itself.
     */
    public void startService() {
        Intent serviceIntent = new Intent(mActivity, NotificationService.class);
        serviceIntent.setAction("com.quarovel.karasawa.action_start");
        mActivity.startService(serviceIntent);
    }

    private void stopService() {
        Intent serviceIntent = new Intent(mActivity, NotificationService.class);
        serviceIntent.setAction("com.quarovel.karasawa.action_stop");
        mActivity.startService(serviceIntent);
    }

    /**
     * Before the view is created this only stores the path. Once a non-empty playlist exists it is
     * rebuilt from the new file's folder in folder order. Nothing is prepared here, so the caller
     * decides when to call prepareMediaPlayer.
     */
    public void setFilePath(String filePath) {
        mFilePath = filePath;
        Logger.d("filePath: " + mFilePath);

        if (mPlaylist != null && mPlaylist.size() > 0) {
            File file = new File(mFilePath);
            mPlaylist = SearchFileManager.searchFiles(mActivity, file.getParent());
            mOriginalPlaylist = new ArrayList<>();
            mOriginalPlaylist.addAll(mPlaylist);
            mCurrentIndex = mPlaylist.indexOf(file);
        }
    }

    /**
     * Loads mPlaylist at mCurrentIndex into the player; an empty playlist does nothing. The last
     * played path is stored each time. Playback starts in the prepared listener, not here.
     */
    public void prepareMediaPlayer() {

        if (mPlaylist.size() < 1) {
            return;
        }

        try {
            String filePath = mPlaylist.get(mCurrentIndex).getPath();
            Logger.d("filePath: " + filePath);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("key_last_file_path", filePath);
            editor.apply();
            // The resume dialog appears only when resuming is enabled, the file is the one first
            // asked for, and a position above 0 is stored. The seek happens when the dialog is
            // answered, in onDialogAction.
            if (sharedPreferences.getBoolean("key_resume_playback", false)
                    && filePath.equals(mFilePath)
                    && sharedPreferences.getInt("key_resume_playback_" + filePath, 0) > 0) {

                MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(1,
                        R.drawable.ic_settings_resume_playback,
                        getString(R.string.resume_playback), getString(R.string.resume_playback_message),
                        getString(R.string.resume), getString(R.string.cancel));

                messageDialogFragment.setCancelable(false);
                messageDialogFragment.setDialogListener(this);

                messageDialogFragment.show(getFragmentManager(), getString(R.string.resume_playback));
            }

            // reset returns the player to its idle state, which setDataSource requires;
            // prepareAsync then returns at once and the prepared listener fires later.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scales the video to fit the whole screen by its longer fitting side. Example: a 1280x720
     * video on a 1080x2340 portrait screen has ratio 1.78 against 0.46, so scale is 1080 / 1280 =
     * 0.84375, giving a 1080x607 view centered on the screen.
     */
    private void updateVideoSize() {

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        // getRealSize includes the system bar areas, so the video is fitted to the full physical
        // screen.
        display.getRealSize(size);

        float videoWidth = mMediaPlayer.getVideoWidth();
        float videoHeight = mMediaPlayer.getVideoHeight();

        float viewWidth = size.x;
        float viewHeight = size.y;

        float videoRatio = videoWidth / videoHeight;
        float viewRatio = viewWidth / viewHeight;

        float scale;

        // Fit the video inside the screen while keeping its aspect ratio
        if (videoRatio >= viewRatio) {
            scale = viewWidth / videoWidth;
        } else {
            scale = viewHeight / videoHeight;
        }

        float scaleVideoWidth = videoWidth * scale;
        float scaleVideoHeight = videoHeight * scale;

        Matrix matrix = new Matrix();
        // A scale of 1 about any pivot leaves the image unchanged, so this clears any earlier
        // transform; the size comes from the layout params below.
        matrix.setScale(1, 1, scaleVideoWidth, scaleVideoHeight);
        mTextureView.setTransform(matrix);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams((int) scaleVideoWidth, (int) scaleVideoHeight, Gravity.CENTER);
        mTextureView.setLayoutParams(layoutParams);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // A horizontal scale of -1 mirrors the view left to right; the setting is read again on
        // every resize.
        if (sharedPreferences.getBoolean("key_flip_horizontal", false)) {
            mTextureView.setScaleX(-1);
        } else {
            mTextureView.setScaleX(1);
        }
    }

    private void setSystemUiVisibility() {

        // Does nothing while the controls are marked hidden, which is how the one-second delay in
        // the visibility listener keeps the bars up.
        if (mIsDecorViewVisible) {

            int uiOptions;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On R and later the sticky immersive flags are added, so the bars reappear only
                // briefly on a swipe from the edge.
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            mDecorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void hideUi() {
        // Hidden controls are shown again by the next tap, whoever hid them.
        mIsDecorViewVisible = false;
        mButtonUnlock.setVisibility(View.GONE);
        mTopArea.setVisibility(View.GONE);
        mBottomArea.setVisibility(View.GONE);
        mLeftView.setVisibility(View.GONE);
        mRightView.setVisibility(View.GONE);
        mLeftArea.setVisibility(View.GONE);
        mRightArea.setVisibility(View.GONE);
        mCurrentSpeed.setVisibility(View.GONE);
        mCurrentBrightness.setVisibility(View.GONE);
        mCurrentSoundVolume.setVisibility(View.GONE);
        mSeekBarSpeed.setVisibility(View.GONE);
        mSeekBarBrightness.setVisibility(View.GONE);
        mSeekBarSoundVolume.setVisibility(View.GONE);
    }

    /**
     * Applies the stored repeat mode, shuffle and speed. With shuffle on, the list is shuffled and
     * the current file moved to the front: [a, b, c, d] at c might become [d, c, a, b], then [d,
     * a, b], then [c, d, a, b] with index 0.
     */
    private void setUserDefault() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        mRepeatType = sharedPreferences.getInt("key_player_repeat", 1);
        mIsShuffle = sharedPreferences.getBoolean("key_player_shuffle", false);

        int playerSpeed = sharedPreferences.getInt("key_player_speed", 9);

        switch (mRepeatType) {
            case 0: // repeat off
                mButtonRepeat.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_repeat_off, 8));
                mButtonRepeat.setAlpha(0.5f);
                break;
            case 1: // repeat all
                mButtonRepeat.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_repeat_all, 8));
                mButtonRepeat.setAlpha(1.0f);
                break;
            case 2: // repeat one
                mButtonRepeat.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_repeat_one, 8));
                mButtonRepeat.setAlpha(1.0f);
                break;
        }

        if (mIsShuffle) {
            mButtonShuffle.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_shuffle_on, 8));
            mButtonShuffle.setAlpha(1.0f);

            File file = mPlaylist.get(mCurrentIndex);
            Collections.shuffle(mPlaylist);
            mCurrentIndex = 0;

            // The loop breaks right after removing, so the iterator is never advanced over the
            // changed list.
            for (File file1 : mPlaylist) {
                if (file1.equals(file)) {
                    mPlaylist.remove(file1);
                    break;
                }
            }
            mPlaylist.add(0, file);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Speed is restored only on M and later and for file type 2; otherwise playback stays
            // at 1.0x. Stored progress 4 gives 5 * 0.1 = 0.5x.
            if (MyUtil.getFileType(getTitle()) == 2) {
                BigDecimal bigDecimal = BigDecimal.valueOf((playerSpeed + 1) * 0.1);
                bigDecimal.setScale(1, BigDecimal.ROUND_DOWN);
                mSpeed.setText(String.format(Locale.US, "%1$.1f x", bigDecimal.floatValue()));
                mCurrentSpeed.setText(mSpeed.getText());
                mPlaybackParams.setSpeed(bigDecimal.floatValue());
                mMediaPlayer.setPlaybackParams(mPlaybackParams);
                mSeekBarSpeed.setProgress(playerSpeed);
            }
        }
    }

    /**
     * Creates both effects on the player's audio session and enables them. A stored preset index
     * below the device's preset count selects that preset; any higher index means the five custom
     * band levels.
     */
    private void setEqualizer() {

        mEqualizer = getEqualizer();
        mEqualizer.setEnabled(true);
        mBassBoost = getBassBoost();
        mBassBoost.setEnabled(true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        int presetNumber = sharedPreferences.getInt("key_equalizer_preset", 0);
        if (presetNumber < mEqualizer.getNumberOfPresets()) {
            mEqualizer.usePreset((short) presetNumber);
        } else {
            // Stored levels are multiplied by 100 because band levels are in millibels: a stored 6
            // becomes 600, or 6 dB.
            int bandLevel0 = sharedPreferences.getInt("key_band_level_1", 0) * 100;
            int bandLevel1 = sharedPreferences.getInt("key_band_level_2", 0) * 100;
            int bandLevel2 = sharedPreferences.getInt("key_band_level_3", 0) * 100;
            int bandLevel3 = sharedPreferences.getInt("key_band_level_4", 0) * 100;
            int bandLevel4 = sharedPreferences.getInt("key_band_level_5", 0) * 100;

            mEqualizer.setBandLevel((short) 0, (short) bandLevel0);
            mEqualizer.setBandLevel((short) 1, (short) bandLevel1);
            mEqualizer.setBandLevel((short) 2, (short) bandLevel2);
            mEqualizer.setBandLevel((short) 3, (short) bandLevel3);
            mEqualizer.setBandLevel((short) 4, (short) bandLevel4);
        }

        // Bass boost strength is in thousandths from 0 to 1000, so a stored 5 becomes 500.
        int bassBoostStrength = sharedPreferences.getInt("key_bass_boost", 0) * 100;
        mBassBoost.setStrength((short) bassBoostStrength);
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Only sets the index; nothing is prepared until prepareMediaPlayer is called.
     */
    public void setCurrentIndex(int currentIndex) {
        mCurrentIndex = currentIndex;
    }

    /**
     * Name of the current file, or an empty string when there is no playlist.
     */
    private String getTitle() {
        if (mPlaylist != null && !mPlaylist.isEmpty()) {
            return mPlaylist.get(mCurrentIndex).getName();
        }
        return "";
    }

    /**
     * Position and duration on two lines, for the state broadcast; with no player it returns an
     * empty string.
     */
    private String getTimeString() {
        if (mMediaPlayer != null) {

            int currentPosition = mMediaPlayer.getCurrentPosition();
            int durationTimeMinute = mDuration / 1000 / 60;
            int durationTimeSecond = mDuration / 1000 - durationTimeMinute * 60;
            int currentTimeMinute = currentPosition / 1000 / 60;
            int currentTimeSecond = currentPosition / 1000 - currentTimeMinute * 60;

            return String.format(Locale.US, "%02d:%02d\n%02d:%02d", currentTimeMinute, currentTimeSecond,
                    durationTimeMinute, durationTimeSecond);
        }
        return "";
    }

    /**
     * File names in play order, so with shuffle on they come in the shuffled order.
     */
    public List<String> getPlaylist() {

        List<String> playlist = new ArrayList<>();
        for (File file : mPlaylist) {
            playlist.add(file.getName());
        }

        return playlist;
    }

    /**
     * Each call creates a new effect at priority 0 on the player's session; the caller keeps and
     * releases it.
     */
    public Equalizer getEqualizer() {
        return new Equalizer(0, mMediaPlayer.getAudioSessionId());
    }

    public BassBoost getBassBoost() {
        return new BassBoost(0, mMediaPlayer.getAudioSessionId());
    }

    public boolean isAlive() {
        return mMediaPlayer != null;
    }

    /**
     * Clearing the completed flag lets onDestroy store a position again once a finished file is
     * replayed.
     */
    private void start() {
        if (mMediaPlayer != null) {
            mIsCompleted = false;
            mMediaPlayer.start();
            mButtonPlay.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_pause, 8));
        }
    }

    private void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mButtonPlay.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_play, 8));
        }
    }

    /**
     * Only closes the screen; the player is stopped and released in onDestroy.
     */
    private void stop() {
        mActivity.finish();
    }

    /**
     * Cycles off, all, one and back to off, and stores the new mode for the next session.
     */
    private void onClickRepeat() {

        switch (mRepeatType) {
            case 0: // repeat off -> repeat all
                mRepeatType = 1;
                mButtonRepeat.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_repeat_all, 8));
                mButtonRepeat.setAlpha(1.0f);
                break;
            case 1: // repeat all -> repeat one
                mRepeatType = 2;
                mButtonRepeat.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_repeat_one, 8));
                mButtonRepeat.setAlpha(1.0f);
                break;
            case 2: // repeat one -> repeat off
                mRepeatType = 0;
                mButtonRepeat.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_repeat_off, 8));
                mButtonRepeat.setAlpha(0.5f);
                break;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("key_player_repeat", mRepeatType);
        editor.apply();
    }

    /**
     * Turning shuffle off copies the folder order back and finds the current file in it: c at
     * index 0 of the shuffled list returns to index 2 in [a, b, c, d]. Turning it on shuffles and
     * moves the current file to index 0, so playback continues from the same file either way.
     */
    private void onClickShuffle() {

        if (mIsShuffle) {

            mIsShuffle = false;
            mButtonShuffle.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_shuffle_off, 8));
            mButtonShuffle.setAlpha(0.5f);

            File file = mPlaylist.get(mCurrentIndex);
            mPlaylist.clear();
            mPlaylist.addAll(mOriginalPlaylist);

            int index = 0;
            for (File file1 : mPlaylist) {
                if (file1.equals(file)) {
                    mCurrentIndex = index;
                    break;
                }
                ++index;
            }

        } else {

            mIsShuffle = true;
            mButtonShuffle.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_shuffle_on, 8));
            mButtonShuffle.setAlpha(1.0f);

            File file = mPlaylist.get(mCurrentIndex);
            Collections.shuffle(mPlaylist);
            mCurrentIndex = 0;

            for (File file1 : mPlaylist) {
                if (file1.equals(file)) {
                    mPlaylist.remove(file1);
                    break;
                }
            }
            mPlaylist.add(0, file);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("key_player_shuffle", mIsShuffle);
        editor.apply();
    }

    /**
     * Item positions match timer types 0 to 5. The dialog's tag routes the chosen index through
     * onDialogAction to setTimer.
     */
    private void onClickTimer() {

        List<String> itemList = new ArrayList<>();
        itemList.add(getString(R.string.player_timer_off));
        itemList.add(getString(R.string.player_timer_15));
        itemList.add(getString(R.string.player_timer_30));
        itemList.add(getString(R.string.player_timer_60));
        itemList.add(getString(R.string.player_timer_90));
        itemList.add(getString(R.string.player_timer_120));

        ListDialogFragment listDialogFragment = ListDialogFragment.newInstance(R.drawable.ic_player_timer_off,
                getString(R.string.timer), itemList);
        listDialogFragment.setDialogListener(this);
        listDialogFragment.show(getFragmentManager(), getString(R.string.timer));
    }

    /**
     * Sets the sleep timer from a type 0 to 5; type 2 means 30 minutes, posted as 30 * 1000 * 60 =
     * 1800000 ms. Type 0 or any other value only cancels the pending timer.
     */
    private void setTimer(int timerId) {

        mTimerType = timerId;

        int timer;

        switch (mTimerType) {
            case 0:
                timer = 0;
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_off, 8));
                mButtonTimer.setAlpha(0.5f);
                break;
            case 1:
                timer = 15;
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_15, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
            case 2:
                timer = 30;
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_30, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
            case 3:
                timer = 60;
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_60, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
            case 4:
                timer = 90;
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_90, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
            case 5:
                timer = 120;
                mButtonTimer.setBackground(MyUtil.getColoredDrawable(mActivity, R.drawable.ic_player_timer_120, 8));
                mButtonTimer.setAlpha(1.0f);
                break;
            default:
                timer = 0;
                break;
        }

        // Removing first keeps one sleep timer at most, so a new choice replaces the old one.
        mSleepTimerHandler.removeCallbacks(mSleepTimer);
        if (timer != 0) {
            mSleepTimerHandler.postDelayed(mSleepTimer, timer * 1000 * 60);
        }
    }

    private void onClickPlaylist() {
        Intent intent = new Intent(mActivity, PlaylistActivity.class);
        startActivity(intent);
    }

    private void onClickSettings() {
        Intent intent = new Intent(mActivity, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Hides the controls either way; while locked, taps show only the unlock button and swipes
     * before R are ignored.
     */
    private void onClickLock() {

        mIsLock = !mIsLock;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hideUi();
        } else {
            setSystemUiVisibility();
        }
    }

    /**
     * In repeat off, the first file restarts; elsewhere within the first three seconds playback
     * moves to the previous file, and later restarts the current one. Repeat all does the same but
     * wraps from the first file to the last. Repeat one restarts the file and plays it.
     */
    private void onClickPrevious() {

        switch (mRepeatType) {
            case 0: // repeat off
                if (mCurrentIndex == 0) {
                    mMediaPlayer.seekTo(0);
                } else {
                    if (mMediaPlayer.getCurrentPosition() < 3 * 1000) {
                        --mCurrentIndex;
                        prepareMediaPlayer();
                    } else {
                        mMediaPlayer.seekTo(0);
                    }
                }
                break;
            case 1: // repeat all
                if (mCurrentIndex == 0) {
                    if (mMediaPlayer.getCurrentPosition() < 3 * 1000) {
                        mCurrentIndex = mPlaylist.size() - 1;
                        prepareMediaPlayer();
                    } else {
                        mMediaPlayer.seekTo(0);
                    }
                } else {
                    if (mMediaPlayer.getCurrentPosition() < 3 * 1000) {
                        --mCurrentIndex;
                        prepareMediaPlayer();
                    } else {
                        mMediaPlayer.seekTo(0);
                    }
                }
                break;
            case 2: // repeat one
                mMediaPlayer.seekTo(0);
                start();
                break;
        }
    }

    private void onClickPlay() {
        if (mMediaPlayer.isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    /**
     * Also called when a file completes. In repeat off, the last file closes the screen; repeat
     * all wraps to index 0; repeat one restarts the same file.
     */
    private void onClickNext() {

        switch (mRepeatType) {
            case 0: // repeat off
                if (mCurrentIndex < mPlaylist.size() - 1) {
                    ++mCurrentIndex;
                    prepareMediaPlayer();
                } else {
                    mActivity.finish();
                }
                break;
            case 1: // repeat all
                if (mCurrentIndex < mPlaylist.size() - 1) {
                    ++mCurrentIndex;
                } else {
                    mCurrentIndex = 0;
                }
                prepareMediaPlayer();
                break;
            case 2: // repeat one
                mMediaPlayer.seekTo(0);
                start();
                break;
        }
    }

    /**
     * Flips orientation, resizes the video, then sets margins that keep the control areas clear of
     * the system bar strips. getSize leaves out those strips while getRealSize includes them.
     * Example: a real width of 2340 and a usable width of 2210 give a 130 px strip on each side,
     * plus a 25 dp top margin. On R and later the side margins and top margin are 0.
     */
    private void onClickRotate() {

        if (mIsLandscape) {
            mIsLandscape = false;
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            mLeftView.setVisibility(View.GONE);
            mRightView.setVisibility(View.GONE);
        } else {
            mIsLandscape = true;
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mLeftView.setVisibility(View.GONE);
                mRightView.setVisibility(View.GONE);
            } else {
                mLeftView.setVisibility(View.VISIBLE);
                mRightView.setVisibility(View.VISIBLE);
            }
        }

        updateVideoSize();

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point realSize = new Point(0, 0);
        Point size = new Point(0, 0);
        display.getRealSize(realSize);
        display.getSize(size);

        int displayWidth;
        int displayHeight;

        // Width and height are ordered to match the requested orientation, so the differences
        // below measure the strips along the right axes.
        if (!mIsLandscape) {
            if (size.y > size.x) {
                displayWidth = size.x;
                displayHeight = size.y;
            } else {
                displayWidth = size.y;
                displayHeight = size.x;
            }
        } else {
            if (size.x > size.y) {
                displayWidth = size.x;
                displayHeight = size.y;
            } else {
                displayWidth = size.y;
                displayHeight = size.x;
            }
        }

        int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
                getResources().getDisplayMetrics()));
        int subControllerWidth = realSize.x - displayWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            margin = 0;
            subControllerWidth = 0;
        }
        int subControllerHeight = realSize.y - displayHeight;

        ViewGroup.MarginLayoutParams topAreaMarginLayoutParams =
                (ViewGroup.MarginLayoutParams) mTopArea.getLayoutParams();
        ViewGroup.MarginLayoutParams bottomAreaMarginLayoutParams =
                (ViewGroup.MarginLayoutParams) mBottomArea.getLayoutParams();
        ViewGroup.MarginLayoutParams leftAreaMarginLayoutParams =
                (ViewGroup.MarginLayoutParams) mLeftArea.getLayoutParams();
        ViewGroup.MarginLayoutParams rightAreaMarginLayoutParams =
                (ViewGroup.MarginLayoutParams) mRightArea.getLayoutParams();

        topAreaMarginLayoutParams.setMargins(subControllerWidth, margin, subControllerWidth, 0);
        bottomAreaMarginLayoutParams.setMargins(subControllerWidth, 0, subControllerWidth, subControllerHeight);
        leftAreaMarginLayoutParams.setMargins(subControllerWidth, 0, 0, 0);
        rightAreaMarginLayoutParams.setMargins(0, 0, subControllerWidth, 0);

        mTopArea.setLayoutParams(topAreaMarginLayoutParams);
        mBottomArea.setLayoutParams(bottomAreaMarginLayoutParams);
        mLeftArea.setLayoutParams(leftAreaMarginLayoutParams);
        mRightArea.setLayoutParams(rightAreaMarginLayoutParams);
    }

    /**
     * An equalizer is created if none exists, just to read its band count; fewer than five bands
     * cannot be shown and only a toast appears. With the equalizer enabled, the equalizer screen
     * opens; otherwise a dialog offers the purchase, answered in onDialogAction.
     */
    private void onClickEqualizer() {
        if (mEqualizer == null) {
            mEqualizer = getEqualizer();
        }
        if (mEqualizer.getNumberOfBands() < 5) {
            Toast.makeText(mActivity, R.string.cannot_use_equalizer, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if (sharedPreferences.getBoolean("key_enable_equalizer", false)) {
            Intent intent = new Intent(mActivity, EqualizerActivity.class);
            startActivity(intent);
        } else {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(1,
                    R.drawable.ic_player_equalizer,
                    getString(R.string.equalizer), getString(R.string.equalizer_message),
                    getString(R.string.pay), getString(R.string.cancel));

            messageDialogFragment.setDialogListener(this);
            messageDialogFragment.show(getFragmentManager(), getString(R.string.equalizer));
        }
    }

    /**
     * Opens the brightness panel only when brightness changes are allowed, and applies the stored
     * level again: 5 of 10 gives a window brightness of 0.5.
     */
    private void onClickBrightness() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if (!sharedPreferences.getBoolean("key_change_brightness", false)) {
            Toast.makeText(mActivity, R.string.change_brightness_settings, Toast.LENGTH_SHORT).show();
            return;
        }

        mLeftArea.setVisibility(View.GONE);
        mRightArea.setVisibility(View.GONE);
        mCurrentBrightness.setVisibility(View.VISIBLE);
        mSeekBarBrightness.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams layoutParams = mActivity.getWindow().getAttributes();
        int brightness = sharedPreferences.getInt("key_player_brightness", 5);
        layoutParams.screenBrightness = brightness / 10.0f;
        mActivity.getWindow().setAttributes(layoutParams);
        mCurrentBrightness.setText(String.format(Locale.US, "%d", brightness));
        mSeekBarBrightness.setMax(10);
        mSeekBarBrightness.setProgress(brightness);
    }

    /**
     * The slider's maximum is the music stream's highest index and its start is the current
     * volume, so one slider step is one volume step.
     */
    private void onClickSoundVolume() {

        mLeftArea.setVisibility(View.GONE);
        mRightArea.setVisibility(View.GONE);
        mCurrentSoundVolume.setVisibility(View.VISIBLE);
        mSeekBarSoundVolume.setVisibility(View.VISIBLE);

        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            mSeekBarSoundVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }

        if (audioManager != null) {
            mCurrentSoundVolume.setText(String.format(Locale.US, "%d",
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
            mSeekBarSoundVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Jumps 10000 ms ahead of the current position: 42000 becomes 52000.
     */
    private void onClickFastForwardTenSec() {

        int currentPosition = mMediaPlayer.getCurrentPosition();
        currentPosition += 10000;
        mMediaPlayer.seekTo(currentPosition);
    }

    private void onClickRewindTenSec() {

        int currentPosition = mMediaPlayer.getCurrentPosition();
        currentPosition -= 10000;
        mMediaPlayer.seekTo(currentPosition);
    }

    /**
     * Keeps the time label and seek bar within 100 ms of the player; started in onResume and
     * removed in onPause and onDestroy.
     */
    private Runnable mChangeTime = new Runnable() {
        @Override
        public void run() {
            changeTime(mMediaPlayer.getCurrentPosition());
            mChangeTimeHandler.postDelayed(this, 100);
        }
    };

    /**
     * Closing the screen leads to onDestroy, which stores the position and releases the player.
     */
    private Runnable mSleepTimer = new Runnable() {
        @Override
        public void run() {
            mActivity.finish();
        }
    };

    /**
     * Reposts itself before broadcasting, so the next update is scheduled whatever the rest of
     * this run does. The broadcast carries playing state, title and time for whoever listens on
     * that action.
     */
    private Runnable mUpdateNotification = new Runnable() {
        @Override
        public void run() {
            mUpdateNotificationHandler.postDelayed(this, 1000);
            Intent intent = new Intent("com.quarovel.karasawa.update");
            intent.putExtra("com.quarovel.karasawa.update.is_playing", mMediaPlayer.isPlaying());
            intent.putExtra("com.quarovel.karasawa.update.title", getTitle());
            intent.putExtra("com.quarovel.karasawa.update.time", getTimeString());
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }
    };

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The player draws into this texture through a new Surface each time the texture becomes
        // available.
        Surface surface = new Surface(surfaceTexture);
        mMediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player stops drawing before the texture goes away; returning false tells the
        // TextureView not to release the SurfaceTexture itself.
        mMediaPlayer.setSurface(null);
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Routes dialog results by the tag each dialog was shown with. The timer dialog passes the
     * chosen item's index; the resume and equalizer dialogs pass the pressed button. A positive
     * resume answer seeks to the position stored for the current file.
     */
    @Override
    public void onDialogAction(String tag, Object object) {
        if (tag.equals(getString(R.string.timer))) {
            setTimer((int) object);
        } else if (tag.equals(getString(R.string.resume_playback))) {
            if ((int) object == DialogInterface.BUTTON_POSITIVE) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                int resumePlayback = sharedPreferences.getInt("key_resume_playback_"
                        + mPlaylist.get(mCurrentIndex).getPath(), 0);
                mMediaPlayer.seekTo(resumePlayback);
            }
        } else if (tag.equals(getString(R.string.equalizer))) {
            if ((int) object == DialogInterface.BUTTON_POSITIVE) {
                // The purchase flow needs the host to be a PlayerActivity; the cast throws
                // ClassCastException under any other host.
                PlayerActivity playerActivity = (PlayerActivity) mActivity;
                playerActivity.launchPurchaseFlow();
            }
        }
    }
}
