/*
 * Checks the playlist screen opened from the player while c.mp4 plays among a, b and c in one
 * folder. Setup builds the playlist from the intent the player started, so both activities stay
 * alive together. The tests then follow the player through the row highlight, row taps and
 * closing.
 */
package com.quarovel.karasawa.activity;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.entity.NotificationService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<PlayerActivity> playerController;
    private PlayerActivity player;
    private ActivityController<PlaylistActivity> playlistController;
    private PlaylistActivity playlist;

    /**
     * a and b exist before setUp, and c is made as it is played, so the folder holds all three
     * when the list is built.
     */
    @Before
    public void openPlaylistFromPlayer() throws Exception {
        file(tmp.getRoot(), "Movies/a.mp4", 10);
        file(tmp.getRoot(), "Movies/b.mp4", 10);
        setUp(tmp.getRoot(), true);
        playerController = play(file(tmp.getRoot(), "Movies/c.mp4", 10));
        player = playerController.get();
        player.findViewById(R.id.playlist).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        playlistController = start(Robolectric.buildActivity(PlaylistActivity.class, intent));
        playlist = playlistController.get();
    }

    /**
     * Builds a fresh row view and returns its file image background, which is on only for the
     * playing file.
     */
    private int rowIcon(int position) {
        ListView listView = playlist.findViewById(R.id.list_view);
        return background(listView.getAdapter().getView(position, null, listView)
                .findViewById(R.id.file_image));
    }

    @Test
    public void listsFolderHighlightsCurrentAndPlaysTapped() {
        assertEquals("Playlist", playlist.getTitle().toString());
        assertEquals("a.mp4", row(playlist.findViewById(R.id.list_view), 0));
        assertEquals(R.drawable.ic_playlist_on, rowIcon(2));
        assertEquals(R.drawable.ic_playlist_off, rowIcon(0));

        // Next from c, the last row, wraps round to a, so the highlight moves to row 0.
        player.findViewById(R.id.next).performClick();
        idleFor(1000);
        assertEquals(R.drawable.ic_playlist_on, rowIcon(0));

        ListView listView = playlist.findViewById(R.id.list_view);
        // Tapping row 1 plays b in the player and starts the notification service with the start
        // action.
        listView.performItemClick(null, 1, 1);
        idle();
        assertEquals("b.mp4", text(player, R.id.title));
        assertEquals(R.drawable.ic_playlist_on, rowIcon(1));
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.quarovel.karasawa.action_start", service.getAction());

        // Recreating keeps the screen open with the same list.
        playlist = playlistController.recreate().get();
        assertFalse(playlist.isFinishing());
        assertEquals("a.mp4", row(playlist.findViewById(R.id.list_view), 0));
    }

    @Test
    public void closesWhenThePlayerIsGone() {
        // Destroying the player closes the playlist within a second of idling.
        playerController.pause().stop().destroy();
        idleFor(1000);
        assertTrue(playlist.isFinishing());
    }

    @Test
    public void asksBeforeQuitting() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A long back press opens the same quit dialog as the player, and accepting finishes the
        // playlist.
        playlist.onKeyLongPress(KeyEvent.KEYCODE_BACK, back);
        press(dialog(playlist, "Quit the app?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(playlist.isFinishing());
    }
}
