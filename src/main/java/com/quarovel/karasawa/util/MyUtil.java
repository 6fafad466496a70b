package com.quarovel.karasawa.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.quarovel.karasawa.entity.ColorDataManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File, drawable and device helpers shared by the screens.
 */
public class MyUtil implements Constants {

    private static final List<String> VIDEO_EXTENSIONS =
            Arrays.asList("3gp", "mp4", "m4v", "mkv", "webm", "ts");
    private static final List<String> MUSIC_EXTENSIONS =
            Arrays.asList("mp3", "m4a", "aac", "flac", "ogg", "wav", "amr", "mid");

    /**
     * 1: directory, 2: video, 3: music, 0: anything else.
     */
    public static int getFileType(File file) {
        if (file.isDirectory()) {
            return 1;
        }
        return getFileType(file.getName());
    }

    /**
     * 2: video, 3: music, 0: anything else, judged by the extension in any case.
     */
    public static int getFileType(String name) {
        String extension = getExtension(name).toLowerCase(Locale.US);
        if (VIDEO_EXTENSIONS.contains(extension)) {
            return 2;
        } else if (MUSIC_EXTENSIONS.contains(extension)) {
            return 3;
        }
        return 0;
    }

    /**
     * The part after the last dot, or "" when there is none.
     */
    public static String getExtension(String name) {
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * Replaces only the last occurrence of target.
     */
    public static String replaceLast(String text, String target, String replacement) {
        int index = text.lastIndexOf(target);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + replacement + text.substring(index + target.length());
    }

    /**
     * True when the name holds a character that a file name can't hold.
     */
    public static boolean isBadFileName(String name) {
        return name.matches(".*[/\\\\:*?\"<>|].*");
    }

    /**
     * Bytes as a short size, e.g. "512 B" or "1.5 MB".
     */
    public static String getFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The drawable tinted with the stored color of colorType.
     */
    public static Drawable getColoredDrawable(Context context, int drawableId, int colorType) {
        return tint(context, drawableId,
                Color.parseColor(ColorDataManager.getColorData(context, colorType)));
    }

    /**
     * The drawable tinted with a color resource.
     */
    public static Drawable getColoredDrawableById(Context context, int drawableId, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return tint(context, drawableId, context.getColor(colorId));
        } else {
            return tint(context, drawableId, context.getResources().getColor(colorId));
        }
    }

    private static Drawable tint(Context context, int drawableId, int color) {
        Drawable drawable = context.getDrawable(drawableId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Asks the media scanner to add the file, so that a later thumbnail query finds it.
     */
    public static void insertThumbnail(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, null, null);
    }
}
