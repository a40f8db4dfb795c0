/*
 * Charger insertion test for MMI mode. It shows the plug state and enables OK once a charger is
 * plugged and the battery has reported charging or full. Pressing OK reaches the base class's
 * destroy, which broadcasts the measured value.
 */
package com.velrolia.AutoTest;

import android.os.Handler;

public class ChargerIn_mmi extends ChargeBaseActivity {
    
    private boolean testresult = false;
    private Handler mHandler = new Handler();
    /**
     * Static handle to the activity, set each time initUI runs.
     */
    public static ChargerIn_mmi instance = null;

    @Override
    public void initUI(boolean plugged){
        instance = this;
        myTitle.setText(R.string.charger_in_test);

        if (plugged) {
            mTextView.setText(R.string.plug_charger_in);
            if(isCurrentOk)    local_ok_button.setEnabled(true);
            // testresult follows the plug state alone, not isCurrentOk.
            testresult = true;
           
        }
        else{
            mTextView.setText(R.string.plug_charger_out);
            local_ok_button.setEnabled(false);
            testresult = false;
        }
    }

    @Override
    public void updateUI(boolean plugged)
    {
        if (plugged)
        {
            mTextView.setText(R.string.plug_charger_in);
            if(isCurrentOk)
                {
                    local_ok_button.setEnabled(true);
                }
            testresult = true;
          
        }
        else
        {
            mTextView.setText(R.string.plug_charger_out);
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
