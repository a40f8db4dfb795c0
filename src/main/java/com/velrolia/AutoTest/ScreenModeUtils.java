/*
 * Reads and writes the device's screen mode as an int in Settings.System through one process-wide
 * instance that getInstance creates lazily under a lock.
 */
package com.velrolia.AutoTest;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's screen (colour) mode, an int kept in Settings.System under "screen_mode"; 0 when
 * it was never set.
 */
public class ScreenModeUtils {
    private static final String KEY_SCREEN_MODE = "screen_mode";
    private static ScreenModeUtils sInstance;

    private final Context mContext;

    private ScreenModeUtils(Context context) {
        mContext = context;
    }

    public static synchronized ScreenModeUtils getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context rather than the caller's, so the singleton never holds
            // an activity alive; the first caller fixes it for the life of the process.
            sInstance = new ScreenModeUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    public int getScreenMode() {
        return Settings.System.getInt(mContext.getContentResolver(), KEY_SCREEN_MODE, 0);
    }

    public void setScreenMode(int mode) {
        Settings.System.putInt(mContext.getContentResolver(), KEY_SCREEN_MODE, mode);
    }
}
