/*
 * Loads preferences.xml, then adds a sort-files entry and one generated entry per color_types
 * item. The sort entry opens a ListDialogFragment of the sort names, and each color entry opens an
 * EditColorsDialogFragment for its color type. Both kinds of dialog report back to onDialogAction,
 * told apart by the tag they were shown with, which is their title.
 */
package com.quarovel.karasawa.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.dialog.DialogListener;
import com.quarovel.karasawa.dialog.EditColorsDialogFragment;
import com.quarovel.karasawa.dialog.ListDialogFragment;
import com.quarovel.karasawa.util.Constants;

import java.util.Arrays;

/**
 * The settings over the default shared preferences: the switches of preferences.xml, the sort
 * order of files and the eleven color types.
 */
public class SettingsFragment extends PreferenceFragment implements Constants, DialogListener {

    private String[] mSortNames;
    private Preference mSortFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // 0 name, 1 name descending, 2 date, 3 date descending, 4 size, 5 size descending
        mSortNames = getResources().getStringArray(R.array.sort_files);
        mSortFiles = findPreference("sort_files");
        // The stored index defaults to 0, so the first sort name shows until one is chosen; it
        // must stay inside the array.
        mSortFiles.setSummary(mSortNames[PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getInt("key_sort_files", 0)]);
        mSortFiles.setOnPreferenceClickListener(preference -> {
            ListDialogFragment dialog = ListDialogFragment.newInstance(R.drawable.ic_edit,
                    getString(R.string.sort_files), Arrays.asList(mSortNames));
            dialog.setDialogListener(this);
            // The tag is the sort-files string, which onDialogAction compares against to recognise
            // this result.
            dialog.show(getFragmentManager(), getString(R.string.sort_files));
            return true;
        });

        // Color types are numbered from 1, in the order of the array.
        String[] colorTypes = getResources().getStringArray(R.array.color_types);
        for (int i = 0; i < colorTypes.length; i++) {
            // A fresh value per pass is captured by the listener, so the first array entry opens
            // color type 1, the second type 2, and so on.
            int colorType = i + 1;
            String title = colorTypes[i];
            Preference preference = new Preference(getActivity());
            preference.setTitle(title);
            // The entry has no key and holds nothing itself; the color is stored by the dialog.
            preference.setPersistent(false);
            preference.setOnPreferenceClickListener(p -> {
                EditColorsDialogFragment dialog =
                        EditColorsDialogFragment.newInstance(colorType, R.drawable.ic_edit, title);
                dialog.setDialogListener(this);
                // Each color dialog is tagged with its own title, which never matches the
                // sort-files tag.
                dialog.show(getFragmentManager(), title);
                return true;
            });
            getPreferenceScreen().addPreference(preference);
        }
    }

    /**
     * Only the sort-files tag is acted on; any other tag is ignored.
     */
    @Override
    public void onDialogAction(String tag, Object result) {
        // The color dialogs store their color themselves.
        if (tag.equals(getString(R.string.sort_files))) {
            // The result is the chosen row position, e.g. choosing row 3 stores 3 and sets the
            // summary to the fourth sort name.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putInt("key_sort_files", (int) result).apply();
            mSortFiles.setSummary(mSortNames[(int) result]);
        }
    }
}
