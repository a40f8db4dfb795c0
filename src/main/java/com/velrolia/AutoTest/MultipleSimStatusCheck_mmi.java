/*
 * Shows whether each card slot holds a card, using SIM or UIM wording by phone type, and returns a
 * result to the caller 200 ms after onCreate. onCreate fills the text view and testOk. The delayed
 * task reads testOk, and destroy packs hasSim1 and hasSim2 into the result intent as sim1 and sim2
 * before finishing. The OK and error buttons and the HOME key reach the same destroy, so whichever
 * fires first ends the activity.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Runs the two-slot check, but the card flags come only from hasIccCard and it passes only with
 * both cards. The activity can also be reached through instance.
 */
public class MultipleSimStatusCheck_mmi extends Activity {

    /**
     * Assigned in onCreate and never cleared here, so it keeps pointing at the last created screen
     * even after that screen finishes; destroy is public for code that goes through it.
     */
    public static MultipleSimStatusCheck_mmi instance;
    private final String TAG = "SimStatusCheck";

    private TextView mMainView;
    Button local_ok_button;
    private boolean mResult = false;

    private String mTitle;
    private String mPass1;
    private String mError1;
    private String mPass2;
    private String mError2;

    StringBuilder sb = new StringBuilder();
    private boolean testOk = false;
    private String state = null;
    boolean hasSim1 = false, hasSim2 = false;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.simstatuscheck);

        TextView view = findViewById(R.id.test);
        mMainView = findViewById(R.id.testinfo);
        instance = this;

        int type = Util.getPhoneType();
        // Any phone type other than CDMA gets SIM wording.
        if(type!=TelephonyManager.PHONE_TYPE_CDMA){
            mTitle = getString(R.string.Sim);
            mPass1 = getString(R.string.Sim1_has_insert);
            mError1 = getString(R.string.Sim1_not_insert);
            mPass2 = getString(R.string.Sim2_has_insert);
            mError2 = getString(R.string.Sim2_not_insert);
        }else{
            mTitle = getString(R.string.Uim);
            mPass1 = getString(R.string.Uim1_has_insert);
            mError1 = getString(R.string.Uim1_not_insert);
            mPass2 = getString(R.string.Uim2_has_insert);
            mError2 = getString(R.string.Uim2_not_insert);
        }

        view.setText(mTitle);
        local_ok_button=this.findViewById(R.id.ok_button);
        Button local_error_button=this.findViewById(R.id.error_button);
        //set click button*****************
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);

        // Slot indexes 0 and 1 feed the flags that later become the sim1 and sim2 extras,
        // unchanged by any later step.
        hasSim1 = Util.hasIccCard(0);
        hasSim2 = Util.hasIccCard(1);
        // testOk is true only when both slots hold a card, as the screen and the OK button show.
        if (hasSim1 && hasSim2) {
            sb.append(getString(R.string.Success) + "\n");
            sb.append(mPass1 + "\n");
            sb.append(mPass2 + "\n");
            mResult = true;
            mMainView.setText(sb);
            testOk = true;
            // Slot 1 comes first in this two-digit record, so "11" means both present and "10"
            // means only slot 1.
            state = "11";
            // OK is enabled only in this branch. In the three failing branches it is disabled,
            // leaving the error button and the timer to end the test.
            local_ok_button.setEnabled(true);
        } else if (!hasSim1 && hasSim2) {
            sb.append(getString(R.string.Fail) + "\n");
            sb.append(mError1 + "\n");
            sb.append(mPass2 + "\n");
            testOk = false;
            mMainView.setText(sb);
            state = "01";
            local_ok_button.setEnabled(false);
        } else if (hasSim1 && !hasSim2) {
            sb.append("FAIL" + "\n");
            sb.append(mPass1 + "\n");
            sb.append(mError2 + "\n");
            testOk = false;
            mMainView.setText(sb);
            state = "10";
            local_ok_button.setEnabled(false);
        } else if (!hasSim1 && !hasSim2) {
            sb.append("FAIL" + "\n");
            sb.append(mError1 + "\n");
            sb.append(mError2 + "\n");
            mMainView.setText(sb);
            testOk = false;
            state = "00";
            local_ok_button.setEnabled(false);
        }
        // Posted last so that testOk and both flags are already set when the task reads them.
        mHandler.postDelayed(mPassTask,200);
    }

    private Handler mHandler = new Handler();
    /**
     * Gives result 1 only when both cards were found, otherwise -1.
     */
    private Runnable mPassTask = new Runnable() {
        public void run() {
            if (testOk) {
                destroy(1);
            }else{
                destroy(-1);
            }
        }
    };

    /**
     * Result codes used in this class are 1 for pass, -1 for fail and 2 for HOME, each with the
     * same two flag extras.
     */
    public void destroy(int result) {
        Intent mIntent = new Intent();
        mIntent.putExtra("sim1", hasSim1);
        mIntent.putExtra("sim2", hasSim2);
        setResult(result, mIntent);
        finish();
    }

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            destroy(1);
        }
    };

    View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick(View v) {
            destroy(-1);
        }
    };
    /**
     * The listed keys are consumed with no action, HOME finishes with result 2 on release only,
     * and all other keys fall through to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int k = event.getKeyCode();
        switch (k) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_POWER:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_FOCUS:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
            break;
        case KeyEvent.KEYCODE_HOME:
            if(event.getAction() ==KeyEvent.ACTION_UP){
                Log.d(TAG, "destroy 2");
                destroy(2);
            }
            return true;
        default:
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

}
