package com.solvitra.util;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.appcompat.app.AlertDialog;

import com.ixmenix.R;

import java.util.Calendar;

/**
 * Stores the single pending lock time in private shared preferences and builds simple information
 * dialogs.
 */
public class CommonUtil {

    private static final String KEY_TIME = "KEY_TIME";

    private static final String APP_SHARED_PREFERENCE_NAME = "com.solvitra.APP_SHARED_PREFERENCE";

    /**
     * Write given time into shared preference.
     *
     * @param context
     * @param timeInMillis
     */
    public static void writeTimeIntoSharedPreference(final Context context, Long timeInMillis) {
        SharedPreferences sharedPreferences = getAppSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(KEY_TIME, timeInMillis);
        // apply writes asynchronously, but later reads in this process already see the new value.
        editor.apply();
    }

    /**
     * Read the time from shared preference.
     *
     * @param context
     * @return
     */
    public static Calendar readTimeFromSharedPreference(final Context context) {
        SharedPreferences sharedPreferences = getAppSharedPreferences(context);
        Calendar calendar = null;
        // 0 stands for no stored time, so an epoch-zero timestamp cannot be stored.
        long millis = sharedPreferences.getLong(KEY_TIME, 0L);
        if (millis != 0L) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
        }
        // Returns null when no lock is scheduled. The returned calendar may hold a time in the
        // past if the alarm never fired.
        return calendar;
    }

    /**
     * Remove the time from shared preference.
     *
     * @param context
     */
    public static void removeTimeFromSharedPreference(final Context context) {
        SharedPreferences sharedPreferences = getAppSharedPreferences(context);
        // Removing an absent key has no effect, so calling this more than once is harmless.
        sharedPreferences.edit().remove(KEY_TIME).apply();
    }

    /**
     * Get the shared preferences.
     *
     * @param context
     * @return
     */
    private static SharedPreferences getAppSharedPreferences(final Context context) {
        return context.getSharedPreferences(APP_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * To create the disclosure dialogs for showing the information to the user.
     *
     * @param context        used to fetch the message from xml resource.
     * @param displayMessage showing information to the user.
     */
    public static AlertDialog createInfoAlertDialog(Context context, String displayMessage) {
        return new AlertDialog.Builder(context)
                .setMessage(displayMessage)
                .setPositiveButton(context.getString(R.string.info_ok), null)
                .create();
    }
}
