package com.quarovel.karasawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.karasawa.activity.MainActivity;
import com.quarovel.karasawa.activity.PlayerActivity;
import com.quarovel.karasawa.fragment.PlayerFragment;
import com.quarovel.karasawa.iab.Inventory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The host's part for the tests, through the start's own steps, and a fresh player singleton and
 * store per test.
 */
public final class Host {

    public static final int DURATION = StartApp.DURATION;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Registers the media store over folder, with or without the storage permission. */
    public static void setUp(File folder, boolean granted) throws Exception {
        if (granted) {
            StartApp.grantStorage();
        }
        StartApp.host(folder);
        Field instance = PlayerFragment.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Inventory.setOwnedForTest("item_002", false);
    }

    /** Creates a file of size bytes, and its folders. */
    public static File file(File folder, String path, int size) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The player's MediaPlayer. */
    public static android.media.MediaPlayer mediaPlayer() {
        return org.robolectric.util.ReflectionHelpers.getField(PlayerFragment.getInstance(),
                "mMediaPlayer");
    }

    /** The drawable resource that a view's background was made from. */
    public static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen and lets its list load. */
    public static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The texts of a list row, as the start prints them. */
    public static String row(ListView listView, int position) {
        return StartApp.rowText(listView, position);
    }

    /** Starts the player on a file as the main screen does, and lets it prepare. */
    public static ActivityController<PlayerActivity> play(File file) {
        Intent intent = new Intent(app(), PlayerActivity.class).putExtra("key_file_path",
                file.getPath());
        return start(Robolectric.buildActivity(PlayerActivity.class, intent));
    }

    /**
     * Brings an activity up as the device does: one that finishes while it starts is not resumed.
     */
    public static <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
        controller.create().start().postCreate(null);
        if (!controller.get().isFinishing()) {
            controller.resume().visible();
        }
        idle();
        return controller;
    }

    /** Presses a button of a shown dialog fragment. */
    public static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    /** Taps a row of a list dialog fragment. */
    public static void choose(DialogFragment dialog, int position) {
        ListView listView = dialog.getDialog().findViewById(R.id.list_view);
        listView.performItemClick(null, position, position);
        idle();
    }

    public static DialogFragment dialog(Activity activity, String tag) {
        idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }
}
