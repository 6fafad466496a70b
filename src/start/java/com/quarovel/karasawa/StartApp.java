package com.quarovel.karasawa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.karasawa.activity.MainActivity;
import com.quarovel.karasawa.stub.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * The start: runs the app's main screen in Robolectric, its host here, over the media folder named
 * by -Dmedia, and prints what the screen shows. It does the host's part only: grants the storage
 * permission, registers the device media store stand-in over the folder, gives every file a one
 * minute duration for Robolectric's MediaPlayer and starts MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The duration in ms that Robolectric's MediaPlayer gives every file. */
    public static final int DURATION = 60000;

    @Test
    public void start() {
        grantStorage();
        host(new File(System.getProperty("media", ".")).getAbsoluteFile());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " ==");
        View notFound = activity.findViewById(R.id.file_not_found);
        if (notFound.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) notFound).getText());
        }
        ListView listView = activity.findViewById(R.id.list_view);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            System.out.println(rowText(listView, i));
        }
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Registers the media store stand-in over folder and gives every file a duration. */
    public static void host(File folder) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media").setFolder(folder);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** The texts that a list row shows, joined by " | ". */
    public static String rowText(ListView listView, int position) {
        StringBuilder row = new StringBuilder();
        appendTexts(listView.getAdapter().getView(position, null, listView), row);
        return row.toString();
    }

    private static void appendTexts(View view, StringBuilder row) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
