/*
 * Opens settings from the player and changes a toggle, the sort order and the background colour
 * through the rows the user sees. It then checks that the resumed main screen and the next
 * playlist pick up those changes.
 */
package com.quarovel.karasawa.activity;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.fragment.PlayerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Searches the container fragment's preference list for an exact title match, clicks that row
     * and idles so any dialog it opens is showing. A missing title fails the test with that title.
     */
    private static Preference tap(SettingsActivity settings, String title) {
        PreferenceFragment fragment = (PreferenceFragment)
                settings.getFragmentManager().findFragmentById(R.id.container);
        ListView listView = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            if (title.equals(String.valueOf(preference.getTitle()))) {
                listView.performItemClick(null, i, i);
                idle();
                return preference;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void settingsFromThePlayerShowWhenScreensResume() throws Exception {
        File a = file(tmp.getRoot(), "Movies/a.mp4", 10);
        // b is the larger file, so the size-descending order chosen below puts it first.
        file(tmp.getRoot(), "Movies/b.mp4", 2000);
        setUp(tmp.getRoot(), true);
        // Main is stopped first, so the new background must come from resuming and not from the
        // first launch.
        ActivityController<MainActivity> main = main().pause().stop();
        ActivityController<PlayerActivity> player = play(a);
        player.get().findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(player.get()).getNextStartedActivity();
        SettingsActivity settings =
                start(Robolectric.buildActivity(SettingsActivity.class, intent)).get();
        assertEquals("Settings", settings.getTitle().toString());

        // Both toggles default to true, and each tap turns one off.
        tap(settings, "Show thumbnails");
        assertFalse(prefs().getBoolean("key_show_thumbnails", true));
        tap(settings, "Play the next file at the end");
        assertFalse(prefs().getBoolean("key_continuous_playback", true));

        Preference sort = tap(settings, "Sort files");
        // Dialog item 5 is stored as order 5 and becomes the summary.
        choose(dialog(settings, "Sort files"), 5);
        assertEquals(5, prefs().getInt("key_sort_files", 0));
        assertEquals("Size, descending", sort.getSummary());

        tap(settings, "Background");
        SeekBar red = dialog(settings, "Background").getDialog().findViewById(R.id.red_seek_bar);
        // Red starts at 50 for the default #fafafa, which fits 5 per step (50 × 5 = 250 = 0xfa).
        // Setting it to 0 is saved when tracking stops, giving #00fafa.
        assertEquals(50, red.getProgress());
        red.setProgress(0);
        shadowOf(red).getOnSeekBarChangeListener().onStopTrackingTouch(red);
        assertEquals("#00fafa", prefs().getString("key_color_type_7", null));

        player.pause().stop().destroy();
        main.restart().start().resume();
        View root = ((ViewGroup) main.get().findViewById(R.id.container)).getChildAt(0);
        // The stored colour reaches main's root with full alpha.
        assertEquals(0xff00fafa, ((ColorDrawable) root.getBackground()).getColor());
        ListView listView = main.get().findViewById(R.id.list_view);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.file_image).getVisibility());

        // Size descending puts b (2000) before a (10).
        play(a);
        assertEquals(Arrays.asList("b.mp4", "a.mp4"), PlayerFragment.getInstance().getPlaylist());
    }
}
