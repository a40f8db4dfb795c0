/*
 * Charger removal test: OK is enabled only after a charger has been seen plugged and a later
 * broadcast reports it unplugged.
 */
package com.velrolia.AutoTest;

import android.os.Handler;
import android.view.View;

public class ChargerOut extends ChargeBaseActivity {

    private boolean mPlugged = false;
    private Handler mHandler = new Handler();

    @Override
    public void initUI(boolean plugged){
        myTitle.setText(R.string.charger_out_test);
        Current.setVisibility (View.INVISIBLE);
        // OK starts disabled on every resume, and mPlugged is reset to the plug state passed in.
        local_ok_button.setEnabled(false);

        if (plugged) {
            mTextView.setText(R.string.pls_plug_charger_out);
            mPlugged = true;
        }
        else {
            mTextView.setText(R.string.plug_charger);
            mPlugged = false;
        }
    }

    @Override
    public void updateUI(boolean plugged)
    {
        if (plugged)
        {
            mTextView.setText(R.string.pls_plug_charger_out);
            mPlugged = true;
        }
        else if(!mPlugged) {
            mTextView.setText(R.string.plug_charger);
        }
        else {
            mTextView.setText(R.string.plug_charger_out);
            local_ok_button.setEnabled(true);
        }
    }

    private Runnable timeout_exit = new Runnable() {
        public void run() {
            destroy(0);
        }
    };

}
