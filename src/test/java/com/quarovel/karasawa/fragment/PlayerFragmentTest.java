/*
 * Exercises the player screen on three videos and one song in a temporary folder, starting
 * PlayerActivity through play and driving it by clicks, synthetic touches, direct seek bar
 * listener calls and local broadcasts. Modes live in shared preferences (repeat, shuffle, speed,
 * resume, music, brightness, auto-hide), so a test that needs a starting mode writes its key
 * before play. After each input, idle or idleFor runs the main looper so that posted work and
 * timers take effect before the asserts.
 */
package com.quarovel.karasawa.fragment;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.activity.PlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * a, b and c sort in that order in one folder, which the next and previous checks rely on;
     * song is the only audio file.
     */
    private File a, b, c, song;

    @Before
    public void media() throws Exception {
        a = file(tmp.getRoot(), "Movies/a.mp4", 10);
        b = file(tmp.getRoot(), "Movies/b.mp4", 10);
        c = file(tmp.getRoot(), "Movies/c.mp4", 10);
        song = file(tmp.getRoot(), "Music/s.mp3", 10);
        setUp(tmp.getRoot(), true);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Running the looper lets work posted by the click finish before the caller asserts.
        idle();
    }

    private static void touch(Activity activity) {
        // The touch goes to the first child of the container, the view the player puts there, not
        // to the activity's decor.
        View root = ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one touch, not a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    @Test
    public void controlsPlayPauseSeekRotateAndTimer() {
        PlayerActivity player = play(a).get();
        // Playback is already running at start, so the first click pauses and shows the play icon.
        click(player, R.id.play);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_player_play, background(player.findViewById(R.id.play)));
        click(player, R.id.play);
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_player_pause, background(player.findViewById(R.id.play)));

        click(player, R.id.fast_forward_ten_sec);
        // Ten seconds forward from about 0 gives about 10000 ms, within 100 ms; rewinding brings
        // it back to 0.
        assertEquals(10000, mediaPlayer().getCurrentPosition(), 100);
        click(player, R.id.rewind_ten_sec);
        assertEquals(0, mediaPlayer().getCurrentPosition(), 100);

        SeekBar seekBar = player.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Starting a drag pauses playback, and stopping it resumes from the dragged place.
        drag.onStartTrackingTouch(seekBar);
        assertFalse(mediaPlayer().isPlaying());
        drag.onProgressChanged(seekBar, 30000, true);
        // 30000 ms of 60000 ms shows as "00:30 / 01:00", position over length in minutes and
        // seconds.
        assertEquals("00:30 / 01:00", text(player, R.id.time));
        drag.onStopTrackingTouch(seekBar);
        idle();
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(30000, mediaPlayer().getCurrentPosition(), 100);

        click(player, R.id.rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                player.getRequestedOrientation());

        click(player, R.id.timer);
        // With timer item 1, the activity still runs after 14 minutes and is finishing one minute
        // later.
        choose(dialog(player, "Timer"), 1);
        idleFor(14 * 60 * 1000);
        assertFalse(player.isFinishing());
        idleFor(60 * 1000);
        assertTrue(player.isFinishing());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        PlayerActivity player = play(c).get();
        // From c, the last file, next wraps to a under the starting repeat mode.
        click(player, R.id.next);
        assertEquals("a.mp4", text(player, R.id.title));
        click(player, R.id.previous);
        assertEquals("c.mp4", text(player, R.id.title));
        // After 4 seconds of playback, previous restarts c at position 0 instead of moving back.
        idleFor(4000);
        click(player, R.id.previous);
        assertEquals("c.mp4", text(player, R.id.title));
        assertEquals(0, mediaPlayer().getCurrentPosition());

        // Each repeat click moves the stored mode on: 2, then 0.
        click(player, R.id.repeat);
        assertEquals(2, prefs().getInt("key_player_repeat", 1));
        click(player, R.id.next);
        // Mode 2 repeats one file, so next stays on c.
        assertEquals("c.mp4", text(player, R.id.title));

        click(player, R.id.repeat);
        assertEquals(0, prefs().getInt("key_player_repeat", 1));
        click(player, R.id.next);
        // Mode 0 stops at the end, so next on the last file finishes the activity.
        assertTrue(player.isFinishing());
    }

    private static void send(String action) {
        // The player listens for one action intent whose extra names the command; the command is
        // appended to the shared prefix.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("com.quarovel.karasawa.action_intent").putExtra(
                        "com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_" + action));
        idle();
    }

    @Test
    public void followsControllerActionsAndStartsControllerWhenLeft() {
        ActivityController<PlayerActivity> controller = play(a);
        PlayerActivity player = controller.get();
        send("next");
        assertEquals("b.mp4", text(player, R.id.title));
        send("pause");
        assertFalse(mediaPlayer().isPlaying());
        send("play");
        assertTrue(mediaPlayer().isPlaying());
        controller.pause();
        // Leaving the player starts the controller service with the start action; a stop broadcast
        // then finishes the player.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals("com.quarovel.karasawa.action_start", service.getAction());
        send("stop");
        assertTrue(player.isFinishing());
    }

    @Test
    public void repeatOffStopsAtTheEnds() {
        prefs().edit().putInt("key_player_repeat", 0).apply();
        PlayerActivity player = play(a).get();
        // With repeat off, previous on the first file stays there and nothing finishes.
        click(player, R.id.previous);
        assertEquals("a.mp4", text(player, R.id.title));
        click(player, R.id.next);
        assertEquals("b.mp4", text(player, R.id.title));
        click(player, R.id.previous);
        assertEquals("a.mp4", text(player, R.id.title));
        assertFalse(player.isFinishing());
    }

    @Test
    public void shuffleKeepsCurrentFirstAndRestoresFolderOrder() {
        PlayerActivity player = play(b).get();
        // Shuffle from b puts b at index 0 and stores the setting.
        click(player, R.id.shuffle);
        assertTrue(prefs().getBoolean("key_player_shuffle", false));
        PlayerFragment fragment = PlayerFragment.getInstance();
        assertEquals(0, fragment.getCurrentIndex());
        assertEquals("b.mp4", fragment.getPlaylist().get(0));
        click(player, R.id.shuffle);
        // Turning shuffle off restores path order, and b keeps playing at its sorted index 1.
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), fragment.getPlaylist());
        assertEquals(1, fragment.getCurrentIndex());
        assertFalse(prefs().getBoolean("key_player_shuffle", true));
    }

    @Test
    public void completionPlaysNextOrCloses() {
        // A stored resume position for a must be cleared once a plays to the end.
        prefs().edit().putInt("key_resume_playback_" + a.getPath(), 5000).apply();
        ActivityController<PlayerActivity> controller = play(a);
        PlayerActivity player = controller.get();
        // Playing past the length lets completion run: b starts and a's key is removed.
        idleFor(DURATION + 200);
        assertEquals("b.mp4", text(player, R.id.title));
        assertFalse(prefs().contains("key_resume_playback_" + a.getPath()));

        prefs().edit().putBoolean("key_continuous_playback", false).apply();
        // With continuous playback off, completion finishes the activity instead of playing c.
        idleFor(DURATION + 200);
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        // Even after b was left at its end, no resume position is stored for it.
        assertFalse(prefs().contains("key_resume_playback_" + b.getPath()));
    }

    @Test
    public void resumeOfferedOnlyWhenSetAndStored() {
        prefs().edit().putInt("key_resume_playback_" + a.getPath(), 5000).apply();
        ActivityController<PlayerActivity> first = play(a);
        // A stored position alone offers no resume dialog while the setting is off.
        assertNull(dialog(first.get(), "Resume playback"));
        first.pause().stop().destroy();

        prefs().edit().putBoolean("key_resume_playback", true).apply();
        // The setting alone offers nothing for b, which has no stored position.
        assertNull(dialog(play(b).get(), "Resume playback"));
    }

    @Test
    public void musicRefusedUnlessMusicFilesAreOn() {
        ActivityController<PlayerActivity> refused = play(song);
        // Music stays off by default, so the player finishes at once with a toast; it is destroyed
        // before the second start.
        assertTrue(refused.get().isFinishing());
        assertEquals("Turn on music files in the settings to play music",
                ShadowToast.getTextOfLatestToast());
        refused.stop().destroy();

        prefs().edit().putBoolean("key_music_file", true).apply();
        PlayerActivity player = play(song).get();
        assertFalse(player.isFinishing());
        assertEquals("s.mp3", text(player, R.id.title));
        // Speed is refused for audio.
        click(player, R.id.speed);
        assertEquals("The speed can be changed for videos only",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchTogglesControlsWithFirstDescriptionAndAutoHide() {
        prefs().edit().putBoolean("key_ui_auto_hide", true).apply();
        PlayerActivity player = play(a).get();
        View top = player.findViewById(R.id.top_area);
        // With auto-hide on, the controls start hidden.
        assertEquals(View.GONE, top.getVisibility());
        touch(player);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.left_area).getVisibility());
        // The first touch also shows the one-time description dialog and stores that it was shown.
        assertNotNull(dialog(player, "Please check"));
        assertTrue(prefs().getBoolean("key_first_description", false));
        // By 3.1 seconds the controls have hidden themselves.
        idleFor(3100);
        assertEquals(View.GONE, top.getVisibility());
        touch(player);
        assertEquals(View.VISIBLE, top.getVisibility());

        // Locking hides the controls; a touch then shows only the unlock button, which hides
        // within 1.1 seconds.
        click(player, R.id.lock);
        assertEquals(View.GONE, top.getVisibility());
        touch(player);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.unlock).getVisibility());
        idleFor(1100);
        assertEquals(View.GONE, player.findViewById(R.id.unlock).getVisibility());
    }

    @Test
    public void speedBrightnessAndVolumeBars() {
        PlayerActivity player = play(a).get();
        click(player, R.id.speed);
        assertEquals(View.VISIBLE, player.findViewById(R.id.seek_bar_speed).getVisibility());
        // The speed label reads (progress + 1) / 10: the stored default 9 shows 1.0, progress 19
        // shows 2.0.
        assertEquals("1.0 x", text(player, R.id.speed));
        SeekBar speed = player.findViewById(R.id.seek_bar_speed);
        speed.setProgress(19);
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 19, true);
        assertEquals("2.0 x", text(player, R.id.current_speed));
        // The speed is only stored when the drag stops.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(19, prefs().getInt("key_player_speed", 9));

        // Brightness needs its setting on; level 7 is applied to the window as 7 / 10 = 0.7.
        click(player, R.id.brightness);
        assertEquals("Turn on brightness control in the settings",
                ShadowToast.getTextOfLatestToast());
        prefs().edit().putBoolean("key_change_brightness", true)
                .putInt("key_player_brightness", 7).apply();
        click(player, R.id.brightness);
        assertEquals(0.7f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("7", text(player, R.id.current_brightness));

        click(player, R.id.sound_volume);
        AudioManager audio = (AudioManager) player.getSystemService(AudioManager.class);
        SeekBar volume = player.findViewById(R.id.seek_bar_sound_volume);
        assertEquals(View.VISIBLE, volume.getVisibility());
        // The volume bar spans the music stream's full range.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
    }

    @Test
    public void storedSpeedShuffleAndFlipApplyAtStart() {
        prefs().edit().putInt("key_player_speed", 14).putBoolean("key_player_shuffle", true)
                .putBoolean("key_flip_horizontal", true).apply();
        PlayerActivity player = play(c).get();
        // Stored progress 14 shows (14 + 1) / 10 = 1.5.
        assertEquals("1.5 x", text(player, R.id.speed));
        // Shuffle at start keeps the chosen file first.
        assertEquals("c.mp4", PlayerFragment.getInstance().getPlaylist().get(0));
        // Horizontal flip mirrors the texture view with scaleX -1.
        assertEquals(-1f, player.findViewById(R.id.texture_view).getScaleX(), 0f);
    }
}
