/*
 * Base activity that asks the system to dismiss the keyguard when created, wakes the screen on
 * each resume and keeps it on until destroyed.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

public class BaseActivity extends Activity {

    protected KeyguardManager.KeyguardLock mKL;

    protected KeyguardManager mKM;

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableKeyguard(this);
        mContext = this;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        try {
        	PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        	// Acquired and released at once, because only ACQUIRE_CAUSES_WAKEUP matters here,
        	// turning the screen on; any failure is ignored.
        	PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
        			| PowerManager.ACQUIRE_CAUSES_WAKEUP, "RuninTest");
        	wakeLock.acquire();
        	wakeLock.release();
        } catch (Exception e) {}
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Gets the manager and the lock only once; the dismiss request uses this activity, not c.
     */
    protected void disableKeyguard(Context c) {
        if (mKM == null) {
            mKM = (KeyguardManager) c.getSystemService(KEYGUARD_SERVICE);
        }
        if (mKL == null) {
            mKL = mKM.newKeyguardLock("");
        }
        mKM.requestDismissKeyguard(this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
