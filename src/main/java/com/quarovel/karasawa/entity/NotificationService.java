/*
 * Runs a foreground playback-control notification and turns outside events into local broadcasts
 * with the action "com.quarovel.karasawa.action_intent". The name of the requested command travels
 * in the "com.quarovel.karasawa.action_key" extra. Three kinds of input are relayed: the system's
 * audio-becoming-noisy broadcast, key-up media button events from a MediaSession, and start
 * intents, including those fired by the notification's own buttons, which point back at this
 * service. A local "com.quarovel.karasawa.update" broadcast carries the playing state, title and
 * time, which are written into the shared RemoteViews and re-posted under notification id 310. The
 * start action must arrive first to build that notification; an update received before it stops
 * the service instead.
 */
package com.quarovel.karasawa.entity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.activity.PlayerActivity;
import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.Logger;

public class NotificationService extends Service implements Constants {



    /**
     * Registered with the platform rather than locally, because the noisy-audio broadcast comes
     * from the system; onDestroy unregisters it.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Local receiver for update broadcasts; it is the only way title, time and play state reach
     * the notification.
     */
    private BroadcastReceiver mMessageReceiver;
    /**
     * Session that receives media button events; created and activated in onCreate and released in
     * onDestroy.
     */
    private MediaSession mMediaSession;

    /**
     * All three notification fields stay null until showNotification runs. updateNotification
     * changes mRemoteViews in place and re-posts mNotification, which holds those same views.
     */
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private RemoteViews mRemoteViews;

    /**
     * Created in onCreate, which runs on the main thread, so mReset and the notification rebuilds
     * it triggers run there too.
     */
    private Handler mResetHandler;

    // Rebuilds the foreground notification every 30 minutes
    private Runnable mReset = new Runnable() {

        @Override
        public void run() {
            // Posting the next run before rebuilding keeps the period at 1000 * 60 * 30 =
            // 1,800,000 ms, measured from the start of each run.
            mResetHandler.postDelayed(this, 1000 * 60 * 30);
            resetNotification();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // ACTION_AUDIO_BECOMING_NOISY is sent when output is about to move to the speaker, for
        // example when headphones are unplugged, and is relayed here as a pause command.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null check keeps equals from being called on a missing action.
                if (intent.getAction() != null && intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    Intent iPause = new Intent("com.quarovel.karasawa.action_intent");
                    iPause.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(iPause);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mBroadcastReceiver, intentFilter);

        // The PendingIntent gives the system a component to deliver media buttons to when the
        // session is not active. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
        // across service restarts.
        Intent mediaButtonIntent = new Intent(getApplicationContext(), MediaBroadcastReceiver.class);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mMediaSession = new MediaSession(getApplicationContext(), getPackageName());
        mMediaSession.setMediaButtonReceiver(mbrIntent);
        // The session is reported as playing, with an unknown position, speed 1 and the current
        // elapsed-realtime clock. This class never changes that state, whatever the actual
        // playback does.
        mMediaSession.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime()).build());
        // The session must be active before the system routes media button events to it.
        mMediaSession.setActive(true);
        mMediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                if (mediaButtonIntent.getAction() != null
                        && mediaButtonIntent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                    KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    Intent iAction = new Intent("com.quarovel.karasawa.action_intent");
                    // Only key-up is handled, so one press sends one broadcast instead of one for
                    // down and one for up.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Several keys share an action. Play, play/pause, headset hook and record
                        // send action_play. Rewind and the step and skip backward keys send
                        // previous; their forward counterparts send next. Pause, eject, top menu,
                        // audio track and close send pause. Any other key falls to default, and the
                        // broadcast still goes out with no action_key extra.
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                Logger.d("keycode: play");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_play");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                Logger.d("keycode: pause");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                Logger.d("keycode: play pause");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_play");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_EJECT:
                                Logger.d("keycode: eject");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                Logger.d("keycode: stop");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_stop");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                Logger.d("keycode: next");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_next");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                Logger.d("keycode: previous");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_previous");
                                break;
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                Logger.d("keycode: headset hook");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_play");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_RECORD:
                                Logger.d("keycode: record");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_play");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                Logger.d("keycode: rewind");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_previous");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                Logger.d("keycode: fast forward");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_next");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                                Logger.d("keycode: step forward");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_next");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                                Logger.d("keycode: step backward");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_previous");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                                Logger.d("keycode: skip forward");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_next");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                                Logger.d("keycode: skip backward");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_previous");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
                                Logger.d("keycode: top menu");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                                Logger.d("keycode: audio track");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_CLOSE:
                                Logger.d("keycode: close");
                                iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                                break;
                            default:
                                break;
                        }
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(iAction);
                    }
                }
                // The superclass result is returned, so the framework's default handling still
                // runs after the broadcast is sent.
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });

        // The Handler binds to the main looper here, so removeCallbacks in onDestroy must use this
        // same instance.
        mResetHandler = new Handler();
        // The first rebuild happens 30 minutes after creation, and mReset reschedules itself from
        // then on.
        mResetHandler.postDelayed(mReset, 1000 * 60 * 30);

        // Missing extras arrive as false, null and null, which shows the play icon and passes null
        // text into the views.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNotification(intent.getBooleanExtra("com.quarovel.karasawa.update.is_playing", false), intent.getStringExtra("com.quarovel.karasawa.update.title"), intent.getStringExtra("com.quarovel.karasawa.update.time"));
            }
        };
        IntentFilter messageFilter = new IntentFilter("com.quarovel.karasawa.update");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, messageFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stopping the reset loop keeps it from rebuilding the notification after the service is
        // gone. Both receivers and the media session made in onCreate are released here.
        mResetHandler.removeCallbacks(mReset);
        mMediaSession.release();
        unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // The broadcast intent is built before the switch. A non-null action that matches no case
        // is still broadcast, with no action_key extra; a null action sends nothing.
        final Intent iAction = new Intent("com.quarovel.karasawa.action_intent");

        if (action != null) {
            switch (action) {
                // The notification is built and the service enters the foreground before the start
                // command is relayed. Any later update broadcast therefore finds mRemoteViews set.
                case "com.quarovel.karasawa.action_start":
                    iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_start");
                    showNotification();
                    break;
                // Play, previous and next only relay the command. The notification's buttons send
                // these same actions back to this method through the PendingIntents made in
                // showNotification.
                case "com.quarovel.karasawa.action_play":
                    iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_play");
                    break;
                case "com.quarovel.karasawa.action_previous":
                    iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_previous");
                    break;
                case "com.quarovel.karasawa.action_next":
                    iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_next");
                    break;
                case "com.quarovel.karasawa.action_stop":
                    iAction.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_stop");
                    // Removes the notification and asks the service to stop. The stop command is
                    // still broadcast afterwards by the line after the switch.
                    stopForeground(true);
                    stopSelf();
                    break;
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(iAction);
        }
        // START_NOT_STICKY tells the system not to recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {
        Intent intent, iPrevious, iNext, iPlay, iStop;
        PendingIntent pendingIntent, pPrevious, pNext, pPlay, pStop;

        int textColor;
        int iPreviousResID;
        int iPlayResID;
        int iNextResID;
        int iStopResID;
        int iResID;

        // When key_controller_color is unset it counts as true and gives black text and icons;
        // false gives white.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("key_controller_color", true)) {
            textColor = Color.BLACK;
            iPreviousResID = R.drawable.ic_player_previous_black;
            // The play button starts with the pause icon. updateNotification swaps it to the play
            // icon when an update reports that playback is not playing.
            iPlayResID = R.drawable.ic_player_pause_black;
            iNextResID = R.drawable.ic_player_next_black;
            iStopResID = R.drawable.ic_player_cancel_black;
            iResID = R.drawable.ic_player_icon_black;
        } else {
            textColor = Color.WHITE;
            iPreviousResID = R.drawable.ic_player_previous_white;
            iPlayResID = R.drawable.ic_player_pause_white;
            iNextResID = R.drawable.ic_player_next_white;
            iStopResID = R.drawable.ic_player_cancel_white;
            iResID = R.drawable.ic_player_icon_white;
        }

        // A new RemoteViews replaces the old one, so earlier title, time and icon changes are
        // dropped.
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        mRemoteViews.setImageViewResource(R.id.app_icon, R.mipmap.ic_launcher);
        mRemoteViews.setTextViewText(R.id.title, "");
        mRemoteViews.setTextColor(R.id.title, textColor);
        mRemoteViews.setImageViewResource(R.id.previous, iPreviousResID);
        mRemoteViews.setImageViewResource(R.id.play, iPlayResID);
        mRemoteViews.setImageViewResource(R.id.next, iNextResID);
        mRemoteViews.setImageViewResource(R.id.close, iStopResID);
        mRemoteViews.setTextViewText(R.id.time, "");
        mRemoteViews.setTextColor(R.id.time, textColor);

        intent = new Intent(getApplicationContext(), PlayerActivity.class);
        intent.setAction("com.quarovel.karasawa.action_main");
        // CLEAR_TOP with SINGLE_TOP brings an existing PlayerActivity forward, clearing any
        // activities above it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // All four service PendingIntents share request code 0. Their actions differ, so the
        // system treats them as separate intents and each button keeps its own action.
        iPrevious = new Intent(getApplicationContext(), NotificationService.class);
        iPrevious.setAction("com.quarovel.karasawa.action_previous");
        pPrevious = PendingIntent.getService(getApplicationContext(), 0, iPrevious, PendingIntent.FLAG_UPDATE_CURRENT);

        iPlay = new Intent(getApplicationContext(), NotificationService.class);
        iPlay.setAction("com.quarovel.karasawa.action_play");
        pPlay = PendingIntent.getService(getApplicationContext(), 0, iPlay, PendingIntent.FLAG_UPDATE_CURRENT);

        iNext = new Intent(getApplicationContext(), NotificationService.class);
        iNext.setAction("com.quarovel.karasawa.action_next");
        pNext = PendingIntent.getService(getApplicationContext(), 0, iNext, PendingIntent.FLAG_UPDATE_CURRENT);

        iStop = new Intent(getApplicationContext(), NotificationService.class);
        iStop.setAction("com.quarovel.karasawa.action_stop");
        pStop = PendingIntent.getService(getApplicationContext(), 0, iStop, PendingIntent.FLAG_UPDATE_CURRENT);

        mRemoteViews.setOnClickPendingIntent(R.id.previous, pPrevious);
        mRemoteViews.setOnClickPendingIntent(R.id.play, pPlay);
        mRemoteViews.setOnClickPendingIntent(R.id.next, pNext);
        mRemoteViews.setOnClickPendingIntent(R.id.close, pStop);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel. Creating a channel with an id that already
        // exists on each rebuild reuses it instead of adding a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.quarovel.karasawa.channel_id", getString(R.string.controller), NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // Public visibility lets the controls show in full on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(notificationChannel);

            // The custom layout is the expanded view, drawn inside the system's notification
            // decoration.
            mNotification = new Notification.Builder(getApplicationContext(), "com.quarovel.karasawa.channel_id")
                    .setStyle(new Notification.DecoratedCustomViewStyle())
                    .setCustomBigContentView(mRemoteViews)
                    .setSmallIcon(iResID)
                    .setContentIntent(pendingIntent)
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and 25 the decorated style is used without a channel.
            mNotification = new Notification.Builder(getApplicationContext())
                    .setStyle(new Notification.DecoratedCustomViewStyle())
                    .setCustomBigContentView(mRemoteViews)
                    .setSmallIcon(iResID)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            // Below API 24 there is no decorated style, so the layout is set as the notification's
            // whole content view.
            mNotification = new Notification.Builder(getApplicationContext())
                    .setContent(mRemoteViews)
                    .setSmallIcon(iResID)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        // Id 310 must match the id used by notify in updateNotification, or updates would post a
        // second notification instead of replacing this one.
        startForeground(310, mNotification);
    }

    @SuppressWarnings("deprecation")
    private void updateNotification(boolean isPlaying, String sTitle, String sTime) {
        int iPlayResID;
        int iStopResID;

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("key_controller_color", true)) {
            iPlayResID = R.drawable.ic_player_pause_black;
            // iStopResID holds the play icon, shown while not playing; iPlayResID holds the pause
            // icon, shown while playing.
            iStopResID = R.drawable.ic_player_play_black;
        } else {
            iPlayResID = R.drawable.ic_player_pause_white;
            iStopResID = R.drawable.ic_player_play_white;
        }

        // mRemoteViews is null only when showNotification has never run, for example when an
        // update arrives before the start action.
        if (mRemoteViews == null) {
            stopForeground(true);
            stopSelf();
            return;
        }
        if (isPlaying) {
            mRemoteViews.setImageViewResource(R.id.play, iPlayResID);
        } else {
            mRemoteViews.setImageViewResource(R.id.play, iStopResID);
        }
        mRemoteViews.setTextViewText(R.id.title, sTitle);
        mRemoteViews.setTextViewText(R.id.time, sTime);
        // Re-posting the same Notification object under id 310 pushes the changed views to the
        // existing notification.
        mNotificationManager.notify(310, mNotification);
    }

    private void resetNotification() {
        // Removing the old notification first, then calling showNotification, re-enters the
        // foreground with a freshly built notification under the same id.
        stopForeground(true);
        showNotification();
    }
}
