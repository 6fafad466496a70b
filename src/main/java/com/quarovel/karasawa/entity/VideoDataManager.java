/*
 * Caches each video's duration as "mm:ss" text in the default SharedPreferences under
 * "key_video_duration_" plus the file path. The first request for a path returns "" and starts an
 * asynchronous MediaPlayer preparation that stores the value. Later requests return the stored
 * text.
 */
package com.quarovel.karasawa.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.quarovel.karasawa.util.Constants;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class VideoDataManager implements Constants {

    public static String getVideoDuration(Context context, String strPath) {

        // The key holds the full path, so each distinct path string gets its own cached entry.
        String time = PreferenceManager.getDefaultSharedPreferences(context).getString("key_video_duration_" + strPath, null);
        if (time == null) {
            // 初回はnullの為エラー回避としてやり方を変える
            putVideoDuration(context, strPath);
            return "";
        } else {
            return time;
        }
    }

    private static void putVideoDuration(final Context context, final String strPath) {
        // Each call makes its own player, and it is released once preparation succeeds or fails,
        // or when setDataSource throws.
        MediaPlayer mp = new MediaPlayer();
        File file = new File(strPath);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            mp.setDataSource(file.getPath());
            // A file that fails to prepare releases its player like one that prepares.
            mp.setOnErrorListener((iMP, what, extra) -> {
                iMP.release();
                return true;
            });
            mp.prepareAsync();
            mp.setOnPreparedListener(iMP -> {
                SharedPreferences.Editor editor;
                int duration;
                int min;
                int sec;
                // For example, 125,500 ms becomes 125 s, so min is 2 and sec is 5, giving "02:05".
                // Minutes are not capped: 3,725 s gives "62:05".
                duration = iMP.getDuration() / 1000;
                min = duration / 60;
                sec = duration - min * 60;
                editor = sp.edit();
                // Locale.US keeps the digits ASCII whatever the device locale is.
                editor.putString("key_video_duration_" + strPath, String.format(Locale.US, "%02d:%02d", min, sec));
                editor.apply();
                iMP.release();
            });
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
        }
    }
}
