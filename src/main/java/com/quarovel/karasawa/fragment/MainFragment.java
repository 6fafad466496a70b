/*
 * Lists the folders that hold video files from the media store, and optionally audio files, and
 * lets the user open a folder to see its files and tap a file to play it. The single field
 * mCurrentFolder sets the mode: when it is null the list shows folders, and otherwise it shows the
 * files of that folder. reload() rebuilds the lists, the adapter and the title for that mode. Each
 * navigation, rename or delete goes through reload(). A long press stores the chosen file in
 * mTargetFile, and onDialogAction later sends the edit, rename and delete dialog results back to
 * it by matching each dialog's title. On start the fragment also counts launches, can prompt once
 * for a store listing, and manages an optional banner ad.
 */
package com.quarovel.karasawa.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.activity.PlayerActivity;
import com.quarovel.karasawa.adapter.MainAdapter;
import com.quarovel.karasawa.dialog.DialogListener;
import com.quarovel.karasawa.dialog.EditTextDialogFragment;
import com.quarovel.karasawa.dialog.ListDialogFragment;
import com.quarovel.karasawa.dialog.MessageDialogFragment;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.entity.SearchFileManager;
import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.Logger;
import com.quarovel.karasawa.util.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBanner;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;

/**
 * {@link Fragment} that indicates list of media files.
 */
public class MainFragment extends Fragment implements Constants, DialogListener {
    private Activity mActivity;
    private ImageView mOfflineBanner;
    private FrameLayout mAdBannerFrame;
    private AdfurikunBanner mAdBanner;
    /**
     * True only when a banner was created in onViewCreated, so the lifecycle methods can call
     * mAdBanner without a null check.
     */
    private boolean mShowAd;
    private TextView mFileNotFound;
    private ListView mListView;
    private MainAdapter mAdapter;
    private View mRootView;
    /**
     * Folders shown in root mode; list positions there map to this list.
     */
    private List<File> mFolderList;
    /**
     * In root mode this holds every matching media file, including files in hidden folders that
     * are not listed. It drives the "file not found" label. In folder mode it is replaced by the
     * folder's contents and positions map to it.
     */
    private List<File> mFileList;
    /**
     * Null means the root folder list. Any other value is the folder being browsed.
     */
    private File mCurrentFolder;
    /**
     * Set by the first back tap at the root and cleared by the second tap or after 2 seconds.
     */
    private boolean mFinish;
    /**
     * File picked by a long press. The rename and delete dialog callbacks act on it until the next
     * long press replaces it.
     */
    private File mTargetFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_main, container, false);
        mFileNotFound = mRootView.findViewById(R.id.file_not_found);
        mListView = mRootView.findViewById(R.id.list_view);
        mOfflineBanner = mRootView.findViewById(R.id.offline_banner);
        mAdBannerFrame = mRootView.findViewById(R.id.ad_banner);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity = getActivity();
        // The meaning of the tapped position depends on the mode: in root mode it indexes
        // mFolderList and opens that folder, and in folder mode it indexes mFileList and starts
        // the player with the file's path under "key_file_path".
        mListView.setOnItemClickListener((parent, view1, position, id) -> {
            if (mCurrentFolder == null) {
                goForward(mFolderList.get(position));
            } else {
                Intent intent = new Intent(mActivity, PlayerActivity.class);
                intent.putExtra("key_file_path", mFileList.get(position).getPath());
                startActivity(intent);
            }
        });
        // Long presses are ignored in root mode, so only files and never folders can be renamed or
        // deleted. Returning true consumes the press so it does not also trigger a normal click.
        mListView.setOnItemLongClickListener((parent, view1, position, id) -> {
            if (mCurrentFolder != null) {
                mTargetFile = mFileList.get(position);
                actionEdit();
            }
            return true;
        });
        mFolderList = new ArrayList<>();
        mFileList = new ArrayList<>();
        // reload() needs an existing adapter to clear, so one is created here before the first
        // reload, which then replaces it.
        mAdapter = new MainAdapter(mActivity, mFolderList);
        mCurrentFolder = null;
        reload();
        recolorAll();
        if (mFileList.isEmpty()) mFileNotFound.setVisibility(View.VISIBLE);
        else mFileNotFound.setVisibility(View.GONE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The stored count is read before it is raised, so the prompt shows when the stored value
        // is 5. For example, the launch that reads 5 shows it and stores 6.
        int startCount = preferences.getInt("key_start_count", 0);
        // Ask for a review on the fifth start
        if (startCount == 5) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    1,
                    R.drawable.ic_settings_write_review,
                    getString(R.string.review_request),
                    getString(R.string.review_request_message),
                    getString(R.string.support_you),
                    getString(R.string.no_thanks));
            dialog.setCancelable(false);
            dialog.setDialogListener(this);
            dialog.show(mActivity.getFragmentManager(), getString(R.string.review_request));
        }
        // Counting stops once the value passes 5, so the stored count is never 5 again and the
        // prompt appears once.
        if (startCount <= 5) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("key_start_count", ++startCount);
            editor.apply();
        }

        // On a successful load the banner starts playing; load errors are only logged.
        AdfurikunBannerLoadListener adBannerListener = new AdfurikunBannerLoadListener() {
            @Override
            public void onBannerLoadFinish(AdfurikunBannerAdInfo adInfo, String appId) {
                //If there is no error, do the processing after receiving banner data.
                if (adInfo != null) {
                    Logger.d("adfurikun: onBannerLoadFinish appId = " + appId
                            + ", title = " + adInfo.getTitle()
                            + ", description = " + adInfo.getDescription());
                    // mAdBanner is set before load() is ever called from showAd(), so it is not
                    // null when this callback runs.
                    mAdBanner.play();
                }
            }

            @Override
            public void onBannerLoadError(AdfurikunMovieError error, String appId) {
                Logger.d("adfurikun: onBannerLoadError appId = " + appId
                        + ", errorType = " + (error != null ? error.getErrorType().name() : ""));
            }
        };

        // An ads type of 0, or no network, leaves mAdBanner null and mShowAd false. The method
        // returns early, so no banner view is added to the frame.
        int adsType = preferences.getInt("key_ads_type", 1);
        if (adsType == 0 || !MyUtil.isOnline(mActivity)) {
            mShowAd = false;
            return;
        }
        // The banner is 320 by 50 dp, converted to pixels for the current screen density.
        mAdBanner = new AdfurikunBanner(mActivity, "YOUR_MAIN_BANNER_APP_ID",
                MyUtil.dpToPx(mActivity, 320), MyUtil.dpToPx(mActivity, 50));
        mAdBanner.setAdfurikunBannerLoadListener(adBannerListener);
        mAdBannerFrame.addView(mAdBanner.getBannerView());
        mShowAd = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // showAd() runs after resuming, so the banner loads again on each resume when ads are on.
        if (mShowAd) mAdBanner.onResume();
        showAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mShowAd) mAdBanner.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mShowAd) mAdBanner.remove();
    }

    /**
     * Set the title in the header title color.
     */
    private void setTitle() {
        // Uses the colour stored under index 2 in ColorDataManager.
        String color = ColorDataManager.getColorData(mActivity, 2);

        // Remove the alpha part of the color
        if (color.length() > 7) color = '#' + color.substring(3, 9);
        String name = getString(R.string.app_name);
        // For example, a colour of "#FF336699" has more than 7 characters and becomes "#336699".
        // The title then reads like <font color="#336699">Movies</font> while browsing a folder
        // named Movies, or shows the app name at the root.
        String title = "<font color=\"" + color + "\">"
                + (mCurrentFolder != null ? mCurrentFolder.getName() : name) + "</font>";
        // The flag-taking fromHtml exists from API 24; older versions use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mActivity.setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            mActivity.setTitle(Html.fromHtml(title));
        }
    }

    /**
     * Move to the directory selected by {@code folder} and reload it.
     */
    private void goForward(File folder) {
        mCurrentFolder = folder;
        reload();
    }

    /**
     * Move back to the folder list, or ask for a second tap before leaving.
     */
    public boolean goBack() {
        // If a folder is open, back returns to the folder list and reports the press as handled.
        if (mCurrentFolder != null) {
            mCurrentFolder = null;
            reload();
            return true;
        }
        // A second tap within the window clears the flag and returns false, which is the only
        // false result. This lets the caller treat it as a real exit.
        if (mFinish) return mFinish = false;
        mFinish = true;
        Toast.makeText(mActivity, R.string.tap_again, Toast.LENGTH_SHORT).show();
        // A first tap sets the flag, shows a toast and returns true. The flag resets after 2000
        // ms, so a later tap counts as a first tap again.
        new Handler().postDelayed(() -> mFinish = false, 2000);
        return mFinish;
    }

    /**
     * Reload the list of folders ({@code mCurrentFolder == null}) or files ({@code mCurrentFolder != null}).
     */
    private void reload() {
        // All lists and the old adapter are emptied first, so nothing from the previous mode
        // remains if a query fails or returns nothing.
        mFileList.clear();
        mFolderList.clear();
        mAdapter.clear();
        if (mCurrentFolder == null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(mActivity);
            // Both switches default to false, so audio files and folders whose names start with a
            // dot are left out unless turned on.
            boolean musicFile = preferences.getBoolean("key_music_file", false);
            boolean hiddenFolder = preferences.getBoolean("key_hidden_folder", false);
            final String MEDIA_DATA = MediaStore.Images.Media.DATA;
            Cursor cursor = null;
            try {
                // Only the file path column is fetched, sorted by path in ascending order. A
                // SecurityException leaves the cursor null, and the folder list then stays empty.
                cursor = mActivity.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MEDIA_DATA}, null, null, MEDIA_DATA + " ASC");
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MEDIA_DATA));
                    // Video rows whose path MyUtil.getFileType does not map to 2 are skipped. The
                    // audio pass below keeps only type 3.
                    if (MyUtil.getFileType(path) != 2) continue;
                    File file = new File(path);
                    // When the file itself does not exist
                    if (!file.exists()) continue;
                    // The folder to which this file belongs
                    File folder = file.getParentFile();
                    // Files sitting directly in folders named Notifications or Ringtones are
                    // dropped before being counted.
                    String folderName = folder.getName();
                    if (folderName.equals("Notifications") ||
                            folderName.equals("Ringtones")) continue;
                    // The file is counted before the duplicate and hidden checks. A file in a
                    // hidden folder still counts, so the "file not found" label can stay hidden
                    // even though that folder is not listed.
                    mFileList.add(file);
                    // File.equals compares paths, so each parent folder is listed once however
                    // many files it holds.
                    if (mFolderList.contains(folder)) continue;
                    if (!hiddenFolder && folder.getName().startsWith(".")) continue;
                    mFolderList.add(folder);
                }
                cursor.close();
            }
            // The audio pass repeats the same filters and adds to the same two lists, so a folder
            // holding both videos and music appears once.
            if (musicFile) {
                cursor = null;
                try {
                    cursor = mActivity.getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MEDIA_DATA}, null, null, MEDIA_DATA + " ASC");
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(MEDIA_DATA));
                        if (MyUtil.getFileType(path) != 3) continue;
                        File file = new File(path);
                        // When the file itself does not exist
                        if (!file.exists()) continue;
                        // The folder to which this file belongs
                        File folder = file.getParentFile();
                        String folderName = folder.getName();
                        if (folderName.equals("Notifications") ||
                                folderName.equals("Ringtones")) continue;
                        mFileList.add(file);
                        if (mFolderList.contains(folder)) continue;
                        if (!hiddenFolder && folder.getName().startsWith(".")) continue;
                        mFolderList.add(folder);
                    }
                    cursor.close();
                }
            }
            // Folders are sorted by name only, ignoring case, so two folders with the same name in
            // different paths stay next to each other.
            Collections.sort(mFolderList, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
            mAdapter = new MainAdapter(mActivity, mFolderList);
            mListView.setAdapter(mAdapter);
            // The label depends on files found, not folders listed.
            if (mFileList.isEmpty()) mFileNotFound.setVisibility(View.VISIBLE);
            else mFileNotFound.setVisibility(View.GONE);
        } else {
            // In folder mode the file list comes from SearchFileManager for that path, and the
            // "file not found" label keeps whatever visibility it had before.
            mFileList = SearchFileManager.searchFiles(mActivity, mCurrentFolder.getPath());
            mAdapter = new MainAdapter(mActivity, mFileList);
            mListView.setAdapter(mAdapter);
        }
        setTitle();
    }

    /**
     * Invoke to handle coloring.
     */
    private void recolorAll() {
        // Colour indexes 7 and 5 from ColorDataManager set the background and label colours.
        // Color.parseColor throws IllegalArgumentException if a stored string is not a valid
        // colour.
        String background = ColorDataManager.getColorData(mActivity, 7);
        String fileNotFound = ColorDataManager.getColorData(mActivity, 5);
        mRootView.setBackgroundColor(Color.parseColor(background));
        mFileNotFound.setTextColor(Color.parseColor(fileNotFound));
    }

    /**
     * Recolor the views and refresh the list.
     */
    public void restart() {
        // Reapplies colours and redraws the current rows without querying the media store again.
        recolorAll();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reload the list and recolor the views.
     */
    public void actionReload() {
        // Unlike restart(), this queries the files again before recolouring.
        reload();
        recolorAll();
    }

    /**
     * Display dialog to edit (rename and delete) this item.
     */
    private void actionEdit() {
        // The order of the items sets the index returned to onDialogAction: 0 means rename and 1
        // means delete.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.edit_rename));
        items.add(getString(R.string.edit_delete));
        ListDialogFragment dialog = ListDialogFragment
                .newInstance(R.drawable.ic_edit, getString(R.string.edit), items);
        dialog.setDialogListener(this);
        dialog.show(getFragmentManager(), getString(R.string.edit));
    }

    /**
     * When the item "Rename" in {@link #actionEdit()} is clicked.
     */
    private void onClickRename() {
        String originalName = mTargetFile.getName();
        // The text field is prefilled with the name after MyUtil.replaceLast removes its last "."
        // plus extension. For example, "clip.mp4" becomes "clip".
        EditTextDialogFragment dialog = EditTextDialogFragment.newInstance(
                R.drawable.ic_edit_rename,
                getString(R.string.edit_rename),
                getString(R.string.enter_new_name),
                MyUtil.replaceLast(originalName, '.' + MyUtil.getExtension(originalName), ""));
        dialog.setDialogListener(this);
        dialog.show(mActivity.getFragmentManager(), getString(R.string.edit_rename));
    }

    /**
     * Rename {@link #mTargetFile}.
     */
    private void renameFile(String filename) {
        // The original extension is always added back, so the user edits only the base name. For
        // example, entering "trip" for "clip.mp4" gives "trip.mp4" in the current folder.
        File file = new File(mCurrentFolder.getPath(),
                filename + '.' + MyUtil.getExtension(mTargetFile.getName()));
        // Empty names and names that MyUtil.isBadFileName rejects skip the rename and open the
        // bad-name dialog below.
        if (!filename.isEmpty() && !MyUtil.isBadFileName(filename)) {
            // An existing file with the target name is never overwritten. An error dialog is shown
            // instead and nothing changes.
            if (file.exists()) {
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                        0,
                        R.drawable.ic_common_error,
                        getString(R.string.error),
                        getString(R.string.file_same_name));
                dialog.setDialogListener(this);
                dialog.show(mActivity.getFragmentManager(), getString(R.string.error));
                return;
            }
            // Only a successful rename reloads the list. A failed File.renameTo only shows a
            // toast.
            if (mTargetFile.renameTo(file)) {
                Toast.makeText(mActivity, R.string.succeeded, Toast.LENGTH_SHORT).show();
                reload();
            } else Toast.makeText(mActivity, R.string.cannot_edit, Toast.LENGTH_SHORT).show();
            return;
        }
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                0,
                R.drawable.ic_common_error,
                getString(R.string.bad_file_name),
                getString(R.string.bad_file_name_message));
        dialog.setDialogListener(this);
        dialog.show(mActivity.getFragmentManager(), getString(R.string.bad_file_name));
    }

    /**
     * When the item "Delete" in {@link #actionEdit()} is clicked.
     */
    private void onClickDelete() {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                1,
                R.drawable.ic_edit_delete,
                getString(R.string.edit_delete),
                getString(R.string.are_you_sure));
        dialog.setDialogListener(this);
        dialog.show(mActivity.getFragmentManager(), getString(R.string.edit_delete));
    }

    /**
     * Delete {@link #mTargetFile}.
     */
    private void deleteFile() {
        String filename = mTargetFile.getName();
        // The existing name is checked with the same rules as a new name before the file is
        // deleted.
        if (!filename.isEmpty() && !MyUtil.isBadFileName(filename)) {
            if (mTargetFile.delete()) {
                Toast.makeText(mActivity, R.string.succeeded, Toast.LENGTH_SHORT).show();
                reload();
            } else Toast.makeText(mActivity, R.string.cannot_edit, Toast.LENGTH_SHORT).show();
            return;
        }
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                0,
                R.drawable.ic_common_error,
                getString(R.string.bad_file_name),
                getString(R.string.bad_file_name_message));
        dialog.setDialogListener(this);
        dialog.show(mActivity.getFragmentManager(), getString(R.string.bad_file_name));
    }

    /**
     * Show ad.
     */
    private void showAd() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // An ads type of 0 hides both the placeholder image and the ad frame. Any other value
        // shows them both, even when no banner was created because the device was offline.
        if (preferences.getInt("key_ads_type", 1) == 0) {
            mOfflineBanner.setVisibility(View.GONE);
            mAdBannerFrame.setVisibility(View.GONE);
        } else {
            mOfflineBanner.setVisibility(View.VISIBLE);
            mAdBannerFrame.setVisibility(View.VISIBLE);
            if (mAdBanner != null) mAdBanner.load();
        }
    }

    @Override
    public void onDialogAction(String title, Object obj) {
        // Dialogs are told apart by the title string given when each was shown, so those titles
        // must stay the same as the tags used in show(). Error dialogs match no branch and their
        // results are ignored.
        if (title.equals(getString(R.string.review_request))) {
            if ((int) obj == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.quarovel.karasawa"));
                startActivity(intent);
            }
        } else if (title.equals(getString(R.string.edit))) {
            // obj is the index of the tapped list item.
            switch ((int) obj) {
                case 0:
                    onClickRename();
                    break;
                case 1:
                    onClickDelete();
                    break;
            }
        } else if (title.equals(getString(R.string.edit_rename))) {
            // The rename dialog returns the entered text as a String.
            renameFile((String) obj);
        } else if (title.equals(getString(R.string.edit_delete))) {
            // Only the positive button deletes. Any other button, passed as an int, does nothing.
            if ((int) obj == DialogInterface.BUTTON_POSITIVE) deleteFile();
        }
    }
}
