/*
 * Charger insertion test with an automatic end. initUI shows or hides the current and posts
 * timeout_exit 200 ms later. timeout_exit ends with 1 if the latest state is plugged and the
 * battery has reported charging or full, and with -1 otherwise.
 */
package com.velrolia.AutoTest;

import android.os.Handler;
import android.view.View;

public class ChargerIn extends ChargeBaseActivity {

    private boolean testresult = false;
    private Handler mHandler = new Handler();

    @Override
    public void initUI(boolean plugged){
        myTitle.setText(R.string.charger_in_test);

        if (plugged){
            Current.setVisibility (View.VISIBLE);
            mTextView.setText(R.string.plug_charger_in);
            if(isCurrentOk) testresult = true;
        }
        else{
            Current.setVisibility (View.INVISIBLE);
            mTextView.setText(R.string.plug_charger);
            local_ok_button.setEnabled(false);
            testresult = false;
        }
        // This is posted again on each resume, and battery broadcasts arriving before it runs can
        // change testresult through updateUI.
        mHandler.postDelayed(timeout_exit, 200);
    }

    @Override
    public void updateUI(boolean plugged)
    {
        if (plugged) {
            Current.setVisibility (View.VISIBLE);
            mTextView.setText(R.string.plug_charger_in);
            if(isCurrentOk) testresult = true;
        }
        else
        {
            Current.setVisibility (View.INVISIBLE);
            mTextView.setText(R.string.plug_charger);
            testresult = false;
        }
    }

    private Runnable timeout_exit = new Runnable() {
        public void run() {
            if (!testresult) {
                destroy(-1);
            } else {
                destroy(1);
            }
        }
    };
 
}
