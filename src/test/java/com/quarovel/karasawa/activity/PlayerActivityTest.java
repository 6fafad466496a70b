/*
 * Drives the player screen under Robolectric: opening a file from the main list, resolving
 * ACTION_VIEW URIs from several providers, swapping the playing file through a new intent,
 * matching the equalizer setting to ownership, and the quit and permission dialogs. Each test
 * calls the Host setUp on the temporary folder, whose boolean grants or withholds storage
 * permission. Results are read back from shared preferences, views and the playing fragment.
 */
package com.quarovel.karasawa.activity;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.widget.ListView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.fragment.PlayerFragment;
import com.quarovel.karasawa.iab.Inventory;
import com.quarovel.karasawa.stub.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set before each test; the three are siblings in Movies, so each one's playlist is a, b, c.
     */
    private File a, b, c;

    /**
     * Makes the media again for each test: three videos under Movies and one music file under
     * Music, which stays out of video-only listings.
     */
    @Before
    public void media() throws Exception {
        a = file(tmp.getRoot(), "Movies/a.mp4", 10);
        b = file(tmp.getRoot(), "Movies/b.mp4", 10);
        c = file(tmp.getRoot(), "Movies/c.mp4", 10);
        file(tmp.getRoot(), "Music/s.mp3", 10);
    }

    @Test
    public void playsTappedFileAndOffersItsPositionBack() throws Exception {
        setUp(tmp.getRoot(), true);
        // With resume on, the player saves a position for each file when it is destroyed, and asks
        // about it when that file opens again.
        prefs().edit().putBoolean("key_resume_playback", true).apply();
        MainActivity main = main().get();
        ListView listView = main.findViewById(R.id.list_view);
        listView.performItemClick(null, 0, 0);
        listView.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(b.getPath(), intent.getStringExtra("key_file_path"));

        ActivityController<PlayerActivity> player =
                start(Robolectric.buildActivity(PlayerActivity.class, intent));
        // After idling 5200 the time reads 00:05 of a one-minute length, so the position saved on
        // destroy must be at least 5000.
        idleFor(5200);
        assertEquals("b.mp4", text(player.get(), R.id.title));
        assertEquals("00:05 / 01:00", text(player.get(), R.id.time));
        assertEquals(b.getPath(), prefs().getString("key_last_file_path", null));
        // The playlist holds only b's folder in name order, so the music file is not in it.
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"),
                PlayerFragment.getInstance().getPlaylist());
        player.pause().stop().destroy();
        int position = prefs().getInt("key_resume_playback_" + b.getPath(), 0);
        assertTrue(position >= 5000);

        // Reopening b offers to resume, and accepting seeks to the saved position, checked within
        // 100 ms.
        PlayerActivity again = play(b).get();
        press(dialog(again, "Resume playback"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(position, mediaPlayer().getCurrentPosition(), 100);
    }

    /**
     * Launches the player for a VIEW URI and returns the path it recorded. Clearing
     * key_last_file_path first means the value comes from this launch alone, and null shows that
     * nothing was resolved.
     */
    private String resolve(Uri uri) throws Exception {
        setUp(tmp.getRoot(), true);
        prefs().edit().remove("key_last_file_path").apply();
        ActivityController<PlayerActivity> player = start(Robolectric.buildActivity(
                PlayerActivity.class, new Intent(Intent.ACTION_VIEW, uri)));
        player.pause().stop().destroy();
        return prefs().getString("key_last_file_path", null);
    }

    @Test
    public void resolvesViewUrisPerProvider() throws Exception {
        // These three checks go through the manifest filters: mp4 video and mpeg audio open the
        // player, while an AVI type matches no activity.
        PackageManager manager = app().getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW);
        assertEquals(PlayerActivity.class.getName(), manager.resolveActivity(
                view.setDataAndType(Uri.fromFile(b), "video/mp4"), 0).activityInfo.name);
        assertEquals(PlayerActivity.class.getName(), manager.resolveActivity(
                view.setDataAndType(Uri.parse("file:///s.mp3"), "audio/mpeg"), 0).activityInfo.name);
        assertNull(manager.resolveActivity(
                view.setDataAndType(Uri.parse("file:///old.avi"), "video/x-msvideo"), 0));
        prefs().edit().putBoolean("key_music_file", true).apply();
        assertEquals(b.getPath(), resolve(Uri.fromFile(b)));
        String media = "com.android.providers.media.documents";
        // Media document ids resolve to files: video:2 gives b and audio:1 gives the music file.
        assertEquals(b.getPath(), resolve(DocumentsContract.buildDocumentUri(media, "video:2")));
        assertEquals(new File(tmp.getRoot(), "Music/s.mp3").getPath(),
                resolve(DocumentsContract.buildDocumentUri(media, "audio:1")));
        // Registers the stub media store under its own authority over the temporary folder, so the
        // external/video/media path is answered from these files.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "org.example.files")
                .setFolder(tmp.getRoot());
        assertEquals(c.getPath(),
                resolve(Uri.parse("content://org.example.files/external/video/media/3")));
        // Once c+1.mp4 exists, the same URI resolves to it, so the result follows the provider's
        // current contents.
        File plus = file(tmp.getRoot(), "Movies/c+1.mp4", 10);
        assertEquals(plus.getPath(),
                resolve(Uri.parse("content://org.example.files/external/video/media/3")));

        // The rest are path-style URIs from file-sharing providers, and each must land on d.mp4 in
        // the device's Download folder. Because e.mp4 sits beside it, picking just any file there
        // would fail.
        File storage = Environment.getExternalStorageDirectory();
        File download = file(storage, "Download/d.mp4", 10);
        file(storage, "Download/e.mp4", 10);
        assertEquals(download.getPath(),
                resolve(Uri.parse("content://com.android.chrome.FileProvider/dl/d.mp4")));
        assertEquals(download.getPath(), resolve(
                Uri.parse("content://jp.main.brits.android.filer.x/storage/Download/d.mp4")));
        assertEquals(download.getPath(), resolve(
                Uri.parse("content://com.alensw.PicFolder.fileprovider/external/Download/d.mp4")));
        assertEquals(download.getPath(), resolve(
                Uri.parse("content://com.quarovel.files/external_files/Download/d.mp4")));
    }

    @Test
    public void secondViewReachesThePlayingScreen() throws Exception {
        setUp(tmp.getRoot(), true);
        // Each newIntent replaces the file on the same activity: a file URI switches to c and
        // keeps playing, and a media-store URI with id 2 switches to b.
        ActivityController<PlayerActivity> player = start(Robolectric.buildActivity(
                PlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(a))));
        assertEquals("a.mp4", text(player.get(), R.id.title));
        player.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(c)));
        idle();
        assertEquals("c.mp4", text(player.get(), R.id.title));
        assertTrue(mediaPlayer().isPlaying());
        player.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://media/external/video/media/2")));
        idle();
        assertEquals("b.mp4", text(player.get(), R.id.title));
    }

    @Test
    public void startReconcilesEqualizerWithPurchase() throws Exception {
        setUp(tmp.getRoot(), true);
        // The setting is on but not owned, so starting turns it off with the failure toast; once
        // the item is owned, the next start turns it on with the success toast.
        prefs().edit().putBoolean("key_enable_equalizer", true).apply();
        play(a).pause().stop().destroy();
        assertFalse(prefs().getBoolean("key_enable_equalizer", true));
        assertEquals("Failed 001", ShadowToast.getTextOfLatestToast());

        Inventory.setOwnedForTest("item_002", true);
        play(a);
        assertTrue(prefs().getBoolean("key_enable_equalizer", false));
        assertEquals("Succeeded 001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longBackAsksBeforeQuitting() throws Exception {
        setUp(tmp.getRoot(), true);
        PlayerActivity player = play(a).get();
        // A long back press is consumed and opens the quit dialog. Declining keeps the player
        // running, and accepting finishes it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(player.onKeyLongPress(KeyEvent.KEYCODE_BACK, back));
        press(dialog(player, "Quit the app?"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(player.isFinishing());
        player.onKeyLongPress(KeyEvent.KEYCODE_BACK, back);
        press(dialog(player, "Quit the app?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(player.isFinishing());
    }

    @Test
    public void refusesWithoutStoragePermission() throws Exception {
        // With storage permission withheld, opening a file shows an Error dialog whose confirm
        // button finishes the activity.
        setUp(tmp.getRoot(), false);
        PlayerActivity player = play(a).get();
        press(dialog(player, "Error"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(player.isFinishing());
    }
}
