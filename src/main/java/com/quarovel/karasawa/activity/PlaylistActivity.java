/*
 * Shows the playlist screen by hosting a playlist fragment in the container view, colouring the
 * status bar, action bar, task card and title from ColorDataManager values, and applying the
 * stored orientation preference. A long back press opens a quit confirmation whose positive answer
 * finishes the activity through onDialogAction, and onResume closes the activity when its fragment
 * is not attached.
 */
package com.quarovel.karasawa.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.dialog.DialogListener;
import com.quarovel.karasawa.dialog.MessageDialogFragment;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.fragment.PlaylistFragment;
import com.quarovel.karasawa.util.Constants;

/**
 * A activity to display playlist fragment.
 *
 */

public class PlaylistActivity extends Activity implements Constants, DialogListener {

    /**
     * A new instance is added on a first start. After recreation it is the one that the fragment
     * manager restored.
     */
    private PlaylistFragment mPlaylistFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        // A fresh fragment is built every time, so onResume would test an unused instance unless
        // the restore branch below repoints the field at the attached one.
        mPlaylistFragment = new PlaylistFragment();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, mPlaylistFragment).commit();
        } else {
            mPlaylistFragment = (PlaylistFragment) getFragmentManager().findFragmentById(R.id.container);
        }

        setActionBar();
        setTaskCard();
        setScreenOrientation();

        // A value longer than seven characters is cut to "#" plus its characters 3 to 8, e.g.
        // "#80112233" becomes "#112233", so the font tag carries a six-digit colour.
        String themeColor = ColorDataManager.getColorData(this, 2);
        if (themeColor.length() > 7) {
            themeColor = "#" + themeColor.substring(3, 9);
        }
        String title = "<font color=\"" + themeColor + "\">"
                + getString(R.string.playlist) + "</font>";
        // Android N adds the flags argument to Html.fromHtml; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            this.setTitle(Html.fromHtml(title));
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long back press asks before quitting; returning true consumes the event so the default
        // handling does not run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    1,
                    R.drawable.ic_common_warning,
                    getString(R.string.quit_app),
                    ""
            );
            dialog.setDialogListener(this);
            dialog.show(getFragmentManager(), getString(R.string.quit_app));
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the fragment is not attached the activity has nothing to show and closes.
        if (mPlaylistFragment != null && !mPlaylistFragment.isAdded()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setActionBar() {
        // The value must be accepted by Color.parseColor; the status bar, action bar and split
        // action bar all share it, and the home icon is hidden.
        String themeColor = ColorDataManager.getColorData(this, 1);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(themeColor));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(themeColor)));
            actionBar.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor(themeColor)));
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    private void setTaskCard() {
        String color = ColorDataManager.getColorData(this, 1);
        ActivityManager.TaskDescription taskDescription;
        // Android P adds the constructor taking an icon resource id; earlier versions need a
        // decoded bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name),
                    R.mipmap.ic_launcher, Color.parseColor(color));
        } else {
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name),
                    iconBitmap, Color.parseColor(color));
        }
        setTaskDescription(taskDescription);
    }

    private void setScreenOrientation() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The default false keeps the screen in portrait either way up by sensor; true lets the
        // sensor choose any orientation.
        if (sharedPreferences.getBoolean("key_screen_orientation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onDialogAction(String tag, Object action) {
        // Only the positive button of the quit dialog finishes and moves the task back; other
        // actions and tags are ignored.
        if (tag.equals(getString(R.string.quit_app))) {
            if ((int) action == DialogInterface.BUTTON_POSITIVE) {
                finish();
                moveTaskToBack(true);
            }
        }
    }
}
