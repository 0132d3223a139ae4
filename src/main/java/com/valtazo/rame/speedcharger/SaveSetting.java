/*
 * Stores and reads int values in the private SharedPreferences file "ChargeNotice", with the
 * static strings as keys. saveLevel uses commit, which writes synchronously, so a getLevel that
 * follows sees the value. getLevel returns the given default when the key is absent.
 */
package com.valtazo.rame.speedcharger;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveSetting {
    public static String PERCENT ="percent";
    public static String first ="firt";
    public static String last ="last";
    public static String range ="range";

    public static void saveLevel(Context context,String name,int value) {
        SharedPreferences settings = context.getSharedPreferences("ChargeNotice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, value);
        editor.commit();
    }
    public static int getLevel(Context context,String name,int defaultvalue){
        SharedPreferences settings = context.getSharedPreferences("ChargeNotice", Context.MODE_PRIVATE);
        return settings.getInt(name, defaultvalue);
    }
}
