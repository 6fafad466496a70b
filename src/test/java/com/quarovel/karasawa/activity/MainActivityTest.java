package com.quarovel.karasawa.activity;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarovel.karasawa.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void media() throws Exception {
        // Movies holds two videos and a text file, music one mp3, .hidden one video, and Ringtones
        // and Notifications one video each; with default settings only Movies is listed, with 2
        // items, so the text file is not counted.
        file(tmp.getRoot(), "Movies/b.mkv", 10);
        file(tmp.getRoot(), "Movies/a.mp4", 10);
        file(tmp.getRoot(), "Movies/notes.txt", 10);
        file(tmp.getRoot(), "music/s.mp3", 10);
        file(tmp.getRoot(), ".hidden/h.mp4", 10);
        file(tmp.getRoot(), "Ringtones/r.mp4", 10);
        file(tmp.getRoot(), "Notifications/n.mp4", 10);
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.list_view);
    }

    @Test
    public void listsMediaFoldersWithCountAndPin() throws Exception {
        setUp(tmp.getRoot(), true);
        // A last played file inside Movies makes the Movies row show the pin mark.
        prefs().edit().putString("key_last_file_path",
                new File(tmp.getRoot(), "Movies/a.mp4").getPath()).apply();
        MainActivity activity = main().get();
        assertEquals("Karasawa Player", activity.getTitle().toString());
        ListView listView = list(activity);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Movies | 2 items", row(listView, 0));
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.mark_pin).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.file_thumbnail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.file_not_found).getVisibility());
    }

    @Test
    public void musicAndHiddenFoldersOnlyWithTheirSettings() throws Exception {
        setUp(tmp.getRoot(), true);
        // With both switches on, three folders are listed, .hidden first; no last file is stored,
        // so Movies shows no pin.
        prefs().edit().putBoolean("key_music_file", true)
                .putBoolean("key_hidden_folder", true).apply();
        ListView listView = list(main().get());
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals(".hidden | 1 items", row(listView, 0));
        assertEquals("Movies | 2 items", row(listView, 1));
        assertEquals("music | 1 items", row(listView, 2));
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.mark_pin).getVisibility());
    }

    @Test
    public void showsNotFoundWithoutMedia() throws Exception {
        // A folder with no media gives an empty list and the not-found text.
        setUp(tmp.newFolder("empty"), true);
        MainActivity activity = main().get();
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_not_found).getVisibility());
    }

    @Test
    public void opensFolderAndGoesBackThenLeavesOnSecondBack() throws Exception {
        setUp(tmp.getRoot(), true);
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the test can check below that each
        // was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // b.mkv fails to open, so its row is checked only by its name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                new File(tmp.getRoot(), "Movies/b.mkv").getPath()), new IOException("unreadable"));
        MainActivity activity = main().get();
        ListView listView = list(activity);
        listView.performItemClick(null, 0, 0);
        assertEquals("Movies", activity.getTitle().toString());
        assertEquals(2, listView.getAdapter().getCount());
        // The first call starts loading the row details; after idling, the row shows 01:00 from
        // the one-minute duration and 10 B from the file size.
        row(listView, 0);
        idle();
        assertTrue(row(listView, 0).matches(
                "a\\.mp4 \\| 01:00 / 10 B \\| \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertTrue(row(listView, 1).startsWith("b.mkv | "));
        idle();
        assertFalse(players.isEmpty());
        // Each player, the failed one included, must have reached END, that is, been released.
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        // The first back leaves the folder for the folder list; the next one only shows the quit
        // toast.
        activity.onBackPressed();
        assertEquals("Karasawa Player", activity.getTitle().toString());
        assertEquals("Movies | 2 items", row(listView, 0));
        activity.onBackPressed();
        assertEquals("Tap back again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After 2100 ms the toast's window has passed, so the next back shows the toast again and
        // only the one right after it finishes.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForStorageThenListsOnceGranted() throws Exception {
        // Without the permission the list stays empty, and the request must include write access.
        setUp(tmp.getRoot(), false);
        MainActivity activity = main().get();
        assertEquals(0, list(activity).getAdapter().getCount());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        shadowOf(app()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Code 1 matches the request; a full grant makes the screen reload and list Movies.
        activity.onRequestPermissionsResult(1, asked, granted);
        assertEquals("Movies | 2 items", row(list(activity), 0));
    }

    @Test
    public void asksForReviewOnFifthStartAndOpensMarket() throws Exception {
        setUp(tmp.getRoot(), true);
        // A start count of 5 shows the review dialog, which cannot be cancelled; the positive
        // button opens the store page and raises the count to 6, so the next start shows no
        // dialog.
        prefs().edit().putInt("key_start_count", 5).apply();
        MainActivity activity = main().get();
        DialogFragment dialog = dialog(activity, "Review");
        assertFalse(dialog.isCancelable());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.quarovel.karasawa", market.getDataString());
        assertEquals(6, prefs().getInt("key_start_count", 0));

        activity = main().get();
        assertNull(dialog(activity, "Review"));
    }

    @Test
    public void bannerFrameFollowsAdsType() throws Exception {
        setUp(tmp.getRoot(), true);
        MainActivity activity = main().get();
        // The default ads type shows the banner frame with one child; ads type 0 hides it and the
        // offline banner.
        ViewGroup frame = activity.findViewById(R.id.ad_banner);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(1, frame.getChildCount());

        prefs().edit().putInt("key_ads_type", 0).apply();
        activity = main().get();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_banner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offline_banner).getVisibility());
    }
}
