/*
 * Checks both card slots at launch, shows a pass or fail heading with one message per slot, and
 * closes itself 200 ms later with a result code and the two slot flags as extras. onCreate reads
 * slot presence from Util.hasIccCard and fills the text view. It then lets checkSimStatus
 * overwrite the flags from the gsm.sim.state property before the delayed task runs, so the extras
 * can differ from what the screen shows. The timer, both buttons and the HOME key all end in
 * destroy.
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

public class MultipleSimStatusCheck extends Activity {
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
    /**
     * Decides the automatic result code: set true whenever at least one slot holds a card, false
     * only when both slots are empty.
     */
    private boolean testOk = false;
    private String state = null;
    boolean hasSim1 = false, hasSim2 = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.simstatuscheck);
        TextView view = findViewById(R.id.test);
        mMainView = findViewById(R.id.testinfo);
        // CDMA phones get UIM wording and every other phone type gets SIM wording; all five
        // strings are chosen here before any branch below uses them.
        int type = Util.getPhoneType();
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
	local_ok_button = findViewById(R.id.ok_button);
        Button local_error_button = findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);

        // The error button is disabled here and every branch below also disables OK, so on this
        // screen neither button ends the test and the timer does.
        local_error_button.setEnabled(false);
        hasSim1 = Util.hasIccCard(0);
        hasSim2 = Util.hasIccCard(1);
        // The four branches cover every combination of the two flags; state records them as two
        // digits with slot 1 first, e.g. only slot 2 present gives "01".
        if (hasSim1 && hasSim2) {
            sb.append(getString(R.string.Success) + "\n");
            sb.append(mPass1 + "\n");
            sb.append(mPass2 + "\n");
            mResult = true;
            mMainView.setText(sb);
            testOk = true;
            state = "11";
            local_ok_button.setEnabled(false);
        } else if (!hasSim1 && hasSim2) {
            sb.append(getString(R.string.Fail) + "\n");
            sb.append(mError1 + "\n");
            sb.append(mPass2 + "\n");
            testOk = true;
            mMainView.setText(sb);
            state = "01";
            local_ok_button.setEnabled(false);
        } else if (hasSim1 && !hasSim2) {
            sb.append("FAIL" + "\n");
            sb.append(mPass1 + "\n");
            sb.append(mError2 + "\n");
            testOk = true;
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
        // With the empty default, checkSimStatus matches none of its cases and the hasIccCard
        // flags stay as they are.
        String multiSimConfig = SystemProperties.get("gsm.sim.state","");
        checkSimStatus(multiSimConfig);
        mHandler.postDelayed(mPassTask,200);
    }

    /**
     * Overrides both flags only for the four exact comma-separated pairs, e.g. "ABSENT,LOADED"
     * sets slot 1 false and slot 2 true. Any other text, such as another state word or a single
     * entry, leaves the flags untouched. The text view was filled earlier, so this changes only
     * the extras that destroy sends.
     */
    private void checkSimStatus(String state){
        if (state.equals("ABSENT,ABSENT")) {
            hasSim1 = false;
            hasSim2 = false;
        } else if (state.equals("LOADED,LOADED")) {
            hasSim1 = true;
            hasSim2 = true;
        } else if (state.equals("ABSENT,LOADED")) {
            hasSim1 = false;
            hasSim2 = true;
        } else if (state.equals("LOADED,ABSENT")) {
            hasSim1 = true;
            hasSim2 = false;
        }
    }

    private Handler mHandler = new Handler();
    /**
     * Runs once on the main thread 200 ms after onCreate and gives result 1 when testOk is set,
     * otherwise -1.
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
     * Copies the current flags into the result intent as the booleans sim1 and sim2, then
     * finishes; the callers here pass 1, -1 or 2.
     */
    private void destroy(int result) {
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
     * The listed hardware keys are consumed with no action. HOME is consumed on both press and
     * release but finishes with result 2 only on release. Every other key goes to the default
     * dispatch.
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
