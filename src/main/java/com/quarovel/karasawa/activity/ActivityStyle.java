/*
 * Static helpers that each screen calls after setting its content, to style itself from the stored
 * color data and the default shared preferences. They color the status bar and action bar, and set
 * the recents task card with the app label, launcher icon and color. They also lock or free the
 * orientation and color the title through a font tag. No state is shared, so each call reads the
 * color anew, and calling setActionBar again picks up a color changed since.
 */
package com.quarovel.karasawa.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;

/**
 * The action bar, task card, orientation and title of the screens that show an action bar, in the
 * stored colors.
 */
final class ActivityStyle implements Constants {

    private ActivityStyle() {
    }

    static void setActionBar(Activity activity) {
        int themeColor = Color.parseColor(ColorDataManager.getColorData(activity, 1));
        Window window = activity.getWindow();
        // setStatusBarColor only shows once translucent status is cleared and the window draws the
        // system bar backgrounds itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(themeColor);
        ActionBar actionBar = activity.getActionBar();
        // A theme without an action bar gives null here; then only the status bar takes the color.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(themeColor));
            actionBar.setSplitBackgroundDrawable(new ColorDrawable(themeColor));
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    static void setTaskCard(Activity activity) {
        int color = Color.parseColor(ColorDataManager.getColorData(activity, 1));
        String label = activity.getString(R.string.app_name);
        ActivityManager.TaskDescription taskDescription;
        // From P the card takes the icon as a resource id; earlier versions need a decoded bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            taskDescription = new ActivityManager.TaskDescription(label, R.mipmap.ic_launcher, color);
        } else {
            Bitmap iconBitmap = BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.ic_launcher);
            taskDescription = new ActivityManager.TaskDescription(label, iconBitmap, color);
        }
        activity.setTaskDescription(taskDescription);
    }

    static void setScreenOrientation(Activity activity) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // The switch defaults to false, which keeps portrait (either way up by the sensor); on,
        // the sensor may pick any of the four orientations.
        if (sharedPreferences.getBoolean("key_screen_orientation", false)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Sets the title in the title color, without the alpha part that the font tag can't take.
     */
    static void setTitle(Activity activity, String text) {
        String themeColor = ColorDataManager.getColorData(activity, 2);
        // A longer value is read as #AARRGGBB, and characters 3 to 8 keep RRGGBB, e.g. "#80112233"
        // becomes "#112233".
        if (themeColor.length() > 7) {
            themeColor = "#" + themeColor.substring(3, 9);
        }
        String title = "<font color=\"" + themeColor + "\">" + text + "</font>";
        // From N fromHtml takes a mode, and the legacy mode matches the one-argument form used
        // before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activity.setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            activity.setTitle(Html.fromHtml(title));
        }
    }
}
