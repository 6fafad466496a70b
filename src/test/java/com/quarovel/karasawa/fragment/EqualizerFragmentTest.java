/*
 * Covers the player's equalizer button: the offer shown when it is not owned, releasing the
 * player's audio effects on close, and, once owned, applying stored band and bass levels and
 * editing them in the equalizer screen. Private effect fields are read by reflection so their
 * state can be checked directly.
 */
package com.quarovel.karasawa.fragment;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.activity.EqualizerActivity;
import com.quarovel.karasawa.activity.PlayerActivity;
import com.quarovel.karasawa.iab.Inventory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EqualizerFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File a;

    @Before
    public void media() throws Exception {
        a = file(tmp.getRoot(), "Movies/a.mp4", 10);
        setUp(tmp.getRoot(), true);
    }

    /**
     * Reads a private field by name, with its type inferred from the assignment.
     */
    private static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    @Test
    public void unpaidEqualizerOffersPurchaseThatTheStoreRefuses() {
        PlayerActivity player = play(a).get();
        // Without ownership the button opens a dialog, and accepting it leaves the setting off and
        // starts no activity.
        player.findViewById(R.id.equalizer).performClick();
        press(dialog(player, "Equalizer"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("key_enable_equalizer", false));
        assertNull(shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void closingAfterCancelledEqualizerReleasesTheCountingEqualizer() {
        ActivityController<PlayerActivity> controller = play(a);
        controller.get().findViewById(R.id.equalizer).performClick();
        press(dialog(controller.get(), "Equalizer"), DialogInterface.BUTTON_NEGATIVE);
        // Taken before destroy. hasControl throws IllegalStateException on a released effect,
        // which shows closing released it even after the dialog was cancelled.
        Equalizer bands = field(PlayerFragment.getInstance(), "mEqualizer");
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, bands::hasControl);
    }

    @Test
    public void ownedEqualizerAppliesAndSavesCustomBandsAndBassBoost() {
        Inventory.setOwnedForTest("item_002", true);
        // Band keys are one-based steps applied to zero-based bands at 100 per step: 3 under key 1
        // gives band 0 a level of 300, and -2 under key 5 gives band 4 a level of -200.
        prefs().edit().putBoolean("key_enable_equalizer", true).putInt("key_band_level_1", 3)
                .putInt("key_band_level_5", -2).putInt("key_bass_boost", 4).apply();
        ActivityController<PlayerActivity> controller = play(a);
        PlayerActivity player = controller.get();
        Equalizer bands = field(PlayerFragment.getInstance(), "mEqualizer");
        BassBoost playerBoost = field(PlayerFragment.getInstance(), "mBassBoost");
        assertEquals(300, bands.getBandLevel((short) 0));
        assertEquals(-200, bands.getBandLevel((short) 4));
        assertTrue(bands.getEnabled());

        player.findViewById(R.id.equalizer).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        EqualizerActivity equalizer =
                start(Robolectric.buildActivity(EqualizerActivity.class, intent)).get();
        assertEquals("Equalizer", equalizer.getTitle().toString());
        Spinner spinner = equalizer.findViewById(R.id.spinner);
        // The spinner shows Custom, and each band's label shows its step followed by db.
        assertEquals("Custom", spinner.getSelectedItem());
        assertEquals("3db", text(equalizer, R.id.db_01));
        assertEquals("-2db", text(equalizer, R.id.db_05));
        EqualizerFragment fragment = (EqualizerFragment)
                equalizer.getFragmentManager().findFragmentById(R.id.container);
        // The screen holds its own bass boost, apart from the player's.
        BassBoost boost = field(fragment, "mBassBoost");
        SeekBar bassBoost = equalizer.findViewById(R.id.seek_bar_bass_boost);
        assertEquals(4, bassBoost.getProgress());
        // Moving the bar applies 100 per step at once, but the value is saved only when tracking
        // stops.
        bassBoost.setProgress(7);
        assertEquals(700, boost.getRoundedStrength());
        shadowOf(bassBoost).getOnSeekBarChangeListener().onStopTrackingTouch(bassBoost);
        assertEquals(7, prefs().getInt("key_bass_boost", 0));
        // Closing the player releases both of its effects.
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, bands::hasControl);
        assertThrows(IllegalStateException.class, playerBoost::hasControl);
    }
}
