/*
 * Shows a player screen by hosting a player fragment and handing it a file path taken from the
 * launching intent. A VIEW intent's URI is turned into a file system path by provider-specific
 * rules, while any other intent supplies the path in the "key_file_path" extra, and only a path
 * naming an existing file reaches the fragment. onNewIntent repeats a simpler form of this lookup
 * and also re-prepares the media player. An in-app billing helper is set up in onCreate, and its
 * inventory and purchase listeners keep the "key_enable_equalizer" flag in the default shared
 * preferences in step with ownership of "item_002". Quitting goes through a two-tap back press, a
 * long-press confirmation dialog, or the permission error dialog shown from onStart, and both
 * dialogs report to onDialogAction.
 */
package com.quarovel.karasawa.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.dialog.DialogListener;
import com.quarovel.karasawa.dialog.MessageDialogFragment;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.fragment.PlayerFragment;
import com.quarovel.karasawa.iab.IabHelper;
import com.quarovel.karasawa.iab.Purchase;
import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;

public class PlayerActivity extends Activity implements Constants, DialogListener {

    private PlayerFragment mPlayerFragment;
    /**
     * Set by a first back press and cleared 2000 ms later, so a second press inside that window
     * finishes the activity.
     */
    private boolean mFinish;

    /**
     * Built in onCreate; onActivityResult, launchPurchaseFlow and both listeners check it for null
     * before use.
     */
    private IabHelper mIabHelper;
    /**
     * Runs after a successful setup and mirrors whether "item_002" is owned into the equalizer
     * preference.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    /**
     * Handed to launchPurchaseFlow; turns the equalizer preference on after a successful
     * "item_002" purchase.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        mPlayerFragment = PlayerFragment.getInstance();
        // Only a first start adds the fragment; after recreation the fragment manager restores the
        // one it saved, and adding again would put a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, mPlayerFragment).commit();
        }

        setActionBar();
        setTaskCard();
        setScreenOrientation();

        // Resolve a file system path from the incoming content URI, depending on its provider
        String path = null;
        Intent intent = getIntent();
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            Logger.d("uri: " + uri);
            if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                if ("com.android.providers.downloads.documents".equals(uri.getAuthority())
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    String id = DocumentsContract.getDocumentId(uri);
                    Uri downloadsUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    Cursor cursor = getContentResolver().query(
                            downloadsUri,
                            new String[] { MediaStore.Audio.Media.DATA },
                            null,
                            null,
                            null
                    );
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(0);
                        }
                        cursor.close();
                    }
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    Uri contentUri = null;
                    // A media document id has the form type:id, e.g. "audio:42" splits to
                    // ["audio", "42"], and the last part "42" is matched against _ID in the video
                    // or audio table chosen from the URI path; if the path names neither, no query
                    // runs and path stays null.
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    Objects.requireNonNull(uri.getPath());
                    if (uri.getPath().contains("video")) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if (uri.getPath().contains("audio")) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (contentUri != null) {
                        Cursor cursor = getContentResolver().query(
                                contentUri,
                                new String[] { MediaStore.Audio.Media.DATA },
                                BaseColumns._ID + " = ?",
                                new String[] { split[split.length - 1] },
                                null
                        );
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                path = cursor.getString(0);
                            }
                            cursor.close();
                        }
                    }
                } else if ("com.android.chrome.FileProvider".equals(uri.getAuthority())) {
                    // Only the file name of the URI path is kept and placed under the external
                    // Download folder, e.g. ".../files/song.mp3" becomes "<external
                    // storage>/Download/song.mp3".
                    File file = new File(uri.getPath());
                    path = Environment.getExternalStorageDirectory().getPath()
                            + "/Download/" + file.getName();
                } else if (Objects.requireNonNull(uri.getAuthority())
                        .startsWith("jp.main.brits.android.filer")) {
                    // replace swaps every occurrence of "/storage" in the URI path, not only a
                    // leading one, for the external storage directory; the next two branches do
                    // the same with "/external" and "/external_files".
                    path = Objects.requireNonNull(uri.getPath()).replace("/storage",
                            Environment.getExternalStorageDirectory().getPath());
                } else if (uri.getAuthority().startsWith("com.alensw.PicFolder.fileprovider")) {
                    path = Objects.requireNonNull(uri.getPath()).replace("/external",
                            Environment.getExternalStorageDirectory().getPath());
                } else if (uri.getAuthority().startsWith("com.quarovel")) {
                    path = Objects.requireNonNull(uri.getPath()).replace("/external_files",
                            Environment.getExternalStorageDirectory().getPath());
                } else {
                    // Any other provider is asked directly for its DATA column; an
                    // IllegalStateException while reading the row is logged and leaves path null,
                    // and the finally block closes the cursor either way.
                    Cursor cursor = getContentResolver().query(
                            uri,
                            new String[] { MediaStore.Audio.Media.DATA },
                            null,
                            null,
                            null
                    );
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                path = cursor.getString(0);
                            }
                        } catch (IllegalStateException e) {
                            Logger.w("uri: " + uri);
                            e.printStackTrace();
                        } finally {
                            cursor.close();
                        }
                    }
                    try {
                        if (path != null && path.length() > 0 && !new File(path).exists()) {
                            // A path that names no file is taken as percent-encoded, e.g.
                            // "My%20Song.mp3" becomes "My Song.mp3". A file's real path is kept.
                            path = URLDecoder.decode(path, "utf-8");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (path == null || path.length() <= 0) {
                if (uri != null) {
                    path = uri.getPath();
                }
            }
        } else {
            path = intent.getStringExtra("key_file_path");
        }
        // A path that does not exist on disk is dropped silently and setFilePath is not called.
        if (path != null && new File(path).exists()) {
            mPlayerFragment.setFilePath(path);
        }

        mFinish = false;

        mIabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup finishes asynchronously; on failure the inventory is never queried and the stored
        // equalizer flag is left as it is.
        mIabHelper.startSetup(result -> {
            if (result.isFailure()) {
                return;
            }
            mIabHelper.queryInventoryAsync(mGotInventoryListener);
        });
        // The flag is set false when "item_002" is not owned and true when it is, and a toast
        // appears only when the stored value actually changes, so a state that already matches
        // shows nothing.
        mGotInventoryListener = (result, inventory) -> {
            if (mIabHelper != null && !result.isFailure()) {
                Purchase purchase1 = inventory.getPurchase("item_002");
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(this);
                if (purchase1 == null) {
                    if (sharedPreferences.getBoolean("key_enable_equalizer", false)) {
                        Toast.makeText(this, getString(R.string.failed) + " 001", Toast.LENGTH_SHORT)
                                .show();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("key_enable_equalizer", false);
                        editor.apply();
                    }
                } else {
                    if (!sharedPreferences.getBoolean("key_enable_equalizer", false)) {
                        Toast.makeText(this, getString(R.string.succeeded) + " 001", Toast.LENGTH_SHORT)
                                .show();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("key_enable_equalizer", true);
                        editor.apply();
                    }
                }
            }
        };
        mPurchaseFinishedListener = (result, purchase) -> {
            // A failed result or any other SKU leaves the preference untouched.
            if (mIabHelper != null && !result.isFailure() && purchase.getSku().equals("item_002")) {
                Toast.makeText(this, getString(R.string.succeeded) + " 002", Toast.LENGTH_SHORT)
                        .show();
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("key_enable_equalizer", true);
                editor.apply();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With a null helper the result is dropped without reaching super; otherwise super sees
        // only results the helper reports as not handled.
        if (mIabHelper == null || mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a purchase of "item_002" with request code 1; the outcome arrives through
     * onActivityResult and then mPurchaseFinishedListener. An IllegalStateException from the
     * helper is printed and no flow starts.
     */
    public void launchPurchaseFlow() {
        try {
            if (mIabHelper != null) {
                mIabHelper.launchPurchaseFlow(this, "item_002",
                        "inapp", 1, mPurchaseFinishedListener, null);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String path;
        // A content URI gets only onCreate's generic DATA lookup. As there, only a path to an
        // existing file is taken, and the player is re-prepared for it.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)
                && intent.getData() != null) {
            // The raw URI path is the default and stays when the query finds no row or no DATA
            // column.
            path = intent.getData().getPath();
            if (ContentResolver.SCHEME_CONTENT.equals(intent.getData().getScheme())) {
                Cursor cursor = getContentResolver().query(intent.getData(),
                        new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
                if (cursor != null) {
                    // getColumnIndex returns -1 when the provider has no DATA column, and the
                    // check below then skips reading.
                    int column = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    if (column >= 0 && cursor.moveToFirst()) {
                        path = cursor.getString(column);
                    }
                    cursor.close();
                }
            }
        } else {
            path = intent.getStringExtra("key_file_path");
        }
        if (path != null && new File(path).exists()) {
            mPlayerFragment.setFilePath(path);
            mPlayerFragment.prepareMediaPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // From Android R on, one press finishes at once; below it, the first press only arms
        // mFinish and shows a hint, and a second press within 2000 ms finishes.
        if (mFinish || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            finish();
        } else {
            mFinish = true;
            Toast.makeText(this, R.string.tap_again, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> mFinish = false, 2000);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The confirmation reports back under the quit_app tag; returning true consumes the
            // long press so the default handling does not run.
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
        // Checked on every start, so a storage permission revoked while away brings the dialog
        // back on return. The dialog cannot be cancelled, so only its action, which onDialogAction
        // answers by finishing, closes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    0,
                    R.drawable.ic_common_error,
                    getString(R.string.error),
                    getString(R.string.permission_error)
            );
            dialog.setCancelable(false);
            dialog.setDialogListener(this);
            dialog.show(getFragmentManager(), getString(R.string.error));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the held fragment is not attached there is nothing to show, and the activity closes.
        if (mPlayerFragment != null && !mPlayerFragment.isAdded()) {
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
        Window window = getWindow();
        // Draws opaque system bar backgrounds and keeps the screen on while the player is visible;
        // the action bar is hidden below.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Context.getColor exists from Android M on; older versions use the Resources method
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setStatusBarColor(getColor(R.color.clear_black));
            window.setNavigationBarColor(getColor(R.color.clear_black));
        } else {
            window.setStatusBarColor(getResources().getColor(R.color.clear_black));
            window.setNavigationBarColor(getResources().getColor(R.color.clear_black));
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void setTaskCard() {
        // The value must be in a form Color.parseColor accepts, or it throws
        // IllegalArgumentException. Android P adds the constructor taking an icon resource id;
        // earlier versions need a decoded bitmap.
        String color = ColorDataManager.getColorData(this, 1);
        ActivityManager.TaskDescription taskDescription;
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
        // With the preference off, the default, the screen stays portrait either way up by sensor;
        // on, the sensor may choose any orientation.
        if (sharedPreferences.getBoolean("key_screen_orientation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onDialogAction(String tag, Object action) {
        // The quit confirmation finishes only on the positive button, while the error dialog
        // finishes on any action since it cannot be dismissed otherwise; moveTaskToBack(true) also
        // sends the task behind others.
        if (tag.equals(getString(R.string.quit_app))) {
            if ((int) action == DialogInterface.BUTTON_POSITIVE) {
                finish();
                moveTaskToBack(true);
            }
        } else if (tag.equals(getString(R.string.error))) {
            finish();
            moveTaskToBack(true);
        }
    }
}
