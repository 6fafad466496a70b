/*
 * Lists the direct children of one directory that MyUtil.getFileType marks as video (2), plus
 * music (3) when key_music_file is on, then sorts them by the key_sort_files preference. If the
 * path cannot be listed or is empty, the result is an empty list.
 */
package com.quarovel.karasawa.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchFileManager implements Constants {

    public static List<File> searchFiles(final Context context, String strPath) {
        File[] files;
        // listFiles returns null when the path is not a directory or cannot be read, and the check
        // below turns that into an empty result.
        files = new File(strPath).listFiles();
        List<File> listFile = new ArrayList<>();
        // Defaults to false, so music files are left out unless the preference has been set.
        boolean isMusic = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_music_file", false);

        if (files != null && files.length > 0) {
            for (File file : files) {
                final int iFlag = MyUtil.getFileType(file);
                // 2: video, 3: music
                if (iFlag == 2) {
                    listFile.add(file);
                } else if (isMusic) {
                    if (iFlag == 3) {
                        listFile.add(file);
                    }
                }
            }
            Collections.sort(listFile, new Comparator<File>() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Read once, when the comparator is created, so the whole sort uses one setting.
                int sortFiles = sp.getInt("key_sort_files", 0);

                @Override
                public int compare(File file0, File file1) {
                    // Case-insensitive name order is the default, and any value other than 1 to 5
                    // keeps it.
                    int iResult = file0.getName().compareToIgnoreCase(file1.getName());

                    switch (sortFiles) {
                        default:
                            // NOP
                            break;
                        case 1:
                            iResult = (file1.getName().compareToIgnoreCase(file0.getName()));
                            break;
                        case 2:
                            // Dates are compared as formatted text at minute resolution, so two
                            // files changed within the same minute compare equal.
                            iResult = (((String) DateFormat.format("yyyy/MM/dd kk:mm", file0.lastModified())).compareToIgnoreCase((String) DateFormat.format("yyyy/MM/dd kk:mm", file1.lastModified())));
                            break;
                        case 3:
                            iResult = (((String) DateFormat.format("yyyy/MM/dd kk:mm", file1.lastModified())).compareToIgnoreCase((String) DateFormat.format("yyyy/MM/dd kk:mm", file0.lastModified())));
                            break;
                        case 4:
                            // Sizes are truncated to whole thousands of bytes: 1,500 and 1,999
                            // both become 1 and tie. Collections.sort is stable, so tied files
                            // keep their listFiles order.
                            iResult = (int) (file0.length() / 1000 - file1.length() / 1000);
                            break;
                        case 5:
                            iResult = (int) (file1.length() / 1000 - file0.length() / 1000);
                            break;
                    }
                    return iResult;
                }
            });
        }
        return listFile;
    }
}
