/*
 * Checks which files a folder search returns and in which order, with the filter and the order
 * taken from preferences.
 */
package com.quarovel.karasawa.entity;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchFileManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Names of the files the search finds in the temporary folder, in returned order.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (File file : SearchFileManager.searchFiles(app(), tmp.getRoot().getPath())) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void listsVideosAndMusicOnlyWithItsSetting() throws Exception {
        // Case does not matter for extensions. Unknown or missing extensions are skipped, and the
        // folder l.mp4 is neither listed nor searched into. Music stays out until key_music_file
        // is on.
        for (String name : new String[] { "a.MP4", "b.mkv", "c.webm", "d.ts", "e.3gp", "f.m4v",
                "g.mp3", "h.FLAC", "i.ogg", "j.txt", "k", "l.mp4/m.mp4" }) {
            file(tmp.getRoot(), name, 10);
        }
        assertEquals(Arrays.asList("a.MP4", "b.mkv", "c.webm", "d.ts", "e.3gp", "f.m4v"), names());
        prefs().edit().putBoolean("key_music_file", true).apply();
        assertEquals(Arrays.asList("a.MP4", "b.mkv", "c.webm", "d.ts", "e.3gp", "f.m4v", "g.mp3",
                "h.FLAC", "i.ogg"), names());
    }

    @Test
    public void sortsByEachOrder() throws Exception {
        // x is newest at 1000 bytes, Z is a minute older at 2000, and y is two minutes older at
        // 3000, so name, date and size each give a different order.
        long now = System.currentTimeMillis();
        file(tmp.getRoot(), "x.mp4", 1000).setLastModified(now);
        file(tmp.getRoot(), "y.mp4", 3000).setLastModified(now - 120000);
        file(tmp.getRoot(), "Z.mp4", 2000).setLastModified(now - 60000);
        // Orders 0 to 5 are name ascending and descending, ignoring case since Z comes after y,
        // then oldest first, newest first, size ascending and size descending.
        String[][] expected = {
                { "x.mp4", "y.mp4", "Z.mp4" }, { "Z.mp4", "y.mp4", "x.mp4" },
                { "y.mp4", "Z.mp4", "x.mp4" }, { "x.mp4", "Z.mp4", "y.mp4" },
                { "x.mp4", "Z.mp4", "y.mp4" }, { "y.mp4", "Z.mp4", "x.mp4" } };
        for (int order = 0; order < expected.length; order++) {
            prefs().edit().putInt("key_sort_files", order).apply();
            assertEquals("order " + order, Arrays.asList(expected[order]), names());
        }
    }
}
