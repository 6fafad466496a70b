/*
 * Keeps the app's theme colours in the default SharedPreferences, one "#hex" string per numbered
 * colour slot under "key_color_type_" plus the slot number. getColorData returns the saved string,
 * or else the slot's default colour resource converted to hex. The putColorData overloads write a
 * slot from RGB inputs or from a ready-made string.
 */
package com.quarovel.karasawa.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.Logger;

public class ColorDataManager implements Constants {

    /**
     * Slots 1 to 11 each have a default colour resource. For any other slot the default stays
     * null, so the method returns null unless a value was saved under that key.
     */
    public static String getColorData(Context context, int colorType) {
        String defaultValue = null;
        // Context.getColor exists only from API 23 (M). Older devices use Resources.getColor
        // instead. Both branches map the slots to the same resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (colorType) {
                case 1:
                    // %x prints the ARGB int as unsigned hex. For example, opaque white 0xFFFFFFFF
                    // becomes "#ffffffff", which Color.parseColor reads as an #AARRGGBB value.
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_action_bar));
                    break;
                case 2:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_title));
                    break;
                case 3:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_menu_icon));
                    break;
                case 4:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_accent));
                    break;
                case 5:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_primary_text));
                    break;
                case 6:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_secondary_text));
                    break;
                case 7:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_background));
                    break;
                case 8:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_player_button));
                    break;
                case 9:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_player_text));
                    break;
                case 10:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_seek_bar));
                    break;
                case 11:
                    defaultValue = String.format("#%1$x", context.getColor(R.color.default_seek_bar_thumb));
                    break;
            }
        } else {
            // Same slot-to-resource mapping as above, using the pre-M Resources.getColor call.
            switch (colorType) {
                case 1:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_action_bar));
                    break;
                case 2:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_title));
                    break;
                case 3:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_menu_icon));
                    break;
                case 4:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_accent));
                    break;
                case 5:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_primary_text));
                    break;
                case 6:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_secondary_text));
                    break;
                case 7:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_background));
                    break;
                case 8:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_player_button));
                    break;
                case 9:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_player_text));
                    break;
                case 10:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_seek_bar));
                    break;
                case 11:
                    defaultValue = String.format("#%1$x", context.getResources().getColor(R.color.default_seek_bar_thumb));
                    break;
            }
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is worked out on every call but is used only when nothing is saved under
        // "key_color_type_" plus the slot number.
        return sharedPreferences.getString("key_color_type_" + colorType, defaultValue);
    }

    public static void putColorData(Context context, int colorType, int red, int green, int blue) {
        // Each channel is multiplied by 5, so inputs from 0 to 51 cover 0 to 255. For example,
        // (10, 20, 30) becomes 50, 100, 150 and is stored as "#326496". The string has no alpha
        // byte, so it parses as an opaque colour.
        String colorData = String.format("#%02x%02x%02x", red * 5, green * 5, blue * 5);
        Logger.d("colorString: " + colorData);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("key_color_type_" + colorType, colorData);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getColorData call right after this already sees the new value.
        editor.apply();
    }

    /**
     * Stores the string as given, with no check. getColorData returns it unchanged, and callers
     * then pass it to Color.parseColor.
     */
    public static void putColorData(Context context, int colorType, String colorData) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("key_color_type_" + colorType, colorData);
        editor.apply();
    }
}
