/*
 * Runs the notification service and records each action it passes on as a local broadcast.
 * Commands arrive as start intents and player state as an update broadcast. The foreground
 * notification's big view is inflated to read what it shows. A shadow keeps the media session
 * callback, so the session path for media keys can be driven directly and compared with the
 * receiver path.
 */
package com.quarovel.karasawa.entity;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarovel.karasawa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationServiceTest.SessionShadow.class)
public class NotificationServiceTest {

    /** Keeps the callback that the service gives its media session. */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        /**
         * Static so tests can reach it. A setCallback with null clears it, and the first test uses
         * that to check release on destroy.
         */
        static MediaSession.Callback callback;

        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback) {
            callback = sessionCallback;
        }
    }

    /**
     * Prefix shared by command actions and by the broadcast's action and extra names.
     */
    private static final String P = "com.quarovel.karasawa.action_";
    private final List<String> actions = new ArrayList<>();

    @Before
    public void listen() {
        // Records, in order, the action extra of each broadcast the service sends.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra(P + "key"));
            }
        }, new IntentFilter(P + "intent"));
    }

    /**
     * Delivers one command with start id 1, then idles so its broadcasts reach actions.
     */
    private static ServiceController<NotificationService> command(
            ServiceController<NotificationService> service, String action) {
        service.withIntent(new Intent(app(), NotificationService.class).setAction(P + action))
                .startCommand(0, 1);
        idle();
        return service;
    }

    private static View shown(NotificationService service) {
        // Inflates the last foreground notification's big view into a throwaway layout so its
        // texts and icons can be read.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.bigContentView.apply(app(), new FrameLayout(app()));
    }

    /**
     * Sends the state the service listens for: whether playback is running, the title and the time
     * text.
     */
    private static void update(boolean playing, String title, String time) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("com.quarovel.karasawa.update")
                        .putExtra("com.quarovel.karasawa.update.is_playing", playing)
                        .putExtra("com.quarovel.karasawa.update.title", title)
                        .putExtra("com.quarovel.karasawa.update.time", time));
        idle();
    }

    @Test
    public void showsPlayerStateAndTurnsButtonsIntoPlayerActions() {
        ServiceController<NotificationService> controller =
                command(Robolectric.buildService(NotificationService.class).create(), "start");
        NotificationService service = controller.get();
        // The start command puts the service in the foreground with this id and broadcasts start.
        assertEquals(310, shadowOf(service).getLastForegroundNotificationId());
        update(false, "a.mp4", "00:01\n01:00");
        View view = shown(service);
        assertEquals("a.mp4", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("00:01\n01:00", ((TextView) view.findViewById(R.id.time)).getText().toString());
        ImageView play = view.findViewById(R.id.play);
        // When not playing the button shows the play icon, black by default.
        assertEquals(R.drawable.ic_player_play_black,
                shadowOf(play.getDrawable()).getCreatedFromResId());

        // Each click fires its intent, which Robolectric records as a started service. Feeding it
        // back as a command makes the service broadcast that button's action.
        for (int id : new int[] { R.id.previous, R.id.play, R.id.next }) {
            view.findViewById(id).performClick();
            Intent sent = shadowOf(app()).getNextStartedService();
            controller.withIntent(sent).startCommand(0, 2);
            idle();
        }
        assertEquals(Arrays.asList(P + "start", P + "previous", P + "play", P + "next"), actions);

        // After thirty idle minutes with no further update, the title is empty.
        idleFor(30 * 60 * 1000);
        assertEquals("", ((TextView) shown(service).findViewById(R.id.title)).getText().toString());

        // Stop makes the service stop itself and broadcast stop, and destroying it clears the
        // session callback.
        command(controller, "stop");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(P + "stop", actions.get(actions.size() - 1));
        controller.destroy();
        assertNull(SessionShadow.callback);
    }

    @Test
    public void whiteControllerAndUpdateBeforeStart() {
        prefs().edit().putBoolean("key_controller_color", false).apply();
        ServiceController<NotificationService> controller =
                Robolectric.buildService(NotificationService.class).create();
        // An update before any start makes the service stop itself. With key_controller_color
        // false, a playing update after start shows the white pause icon.
        update(true, "a.mp4", "");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        command(controller, "start");
        update(true, "a.mp4", "");
        ImageView play = shown(controller.get()).findViewById(R.id.play);
        assertEquals(R.drawable.ic_player_pause_white,
                shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void headphoneUnplugPauses() {
        // The service turns an audio-becoming-noisy broadcast, as sent when headphones are
        // unplugged, into a single pause.
        Robolectric.buildService(NotificationService.class).create();
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(Arrays.asList(P + "pause"), actions);
    }

    /**
     * Wraps a key event as a media-button intent, the form both paths accept.
     */
    private static Intent key(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void mediaButtonReachesThePlayerAsItsAction() {
        // No service is created here, yet a key-up for next still reaches the player as next.
        app().sendBroadcast(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        idle();
        assertEquals(Arrays.asList(P + "next"), actions);
    }

    @Test
    public void bothReceiversMapMediaKeysAlike() {
        // Created so that the shadow holds the session callback.
        Robolectric.buildService(NotificationService.class).create();
        int[] keys = {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
                KeyEvent.KEYCODE_MEDIA_STEP_FORWARD, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD,
                KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD, KeyEvent.KEYCODE_MEDIA_STOP,
                KeyEvent.KEYCODE_MEDIA_CLOSE, KeyEvent.KEYCODE_MEDIA_EJECT,
                KeyEvent.KEYCODE_MEDIA_TOP_MENU, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK };
        String[] expected = { "play", "play", "pause", "play", "play", "next", "next", "next",
                "next", "previous", "previous", "previous", "previous", "stop", "pause", "pause",
                "pause", "pause" };
        MediaBroadcastReceiver receiver = new MediaBroadcastReceiver();
        // Each key goes down and up through both paths, yet exactly two actions result. So each
        // path acts on only one event of the pair, and both give the same action.
        for (int i = 0; i < keys.length; i++) {
            receiver.onReceive(app(), key(KeyEvent.ACTION_DOWN, keys[i]));
            SessionShadow.callback.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, keys[i]));
            receiver.onReceive(app(), key(KeyEvent.ACTION_UP, keys[i]));
            SessionShadow.callback.onMediaButtonEvent(key(KeyEvent.ACTION_UP, keys[i]));
            idle();
            assertEquals(Arrays.asList(P + expected[i], P + expected[i]), actions);
            actions.clear();
        }
    }
}
