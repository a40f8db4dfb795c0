/*
 * Checks that a wired headset can be plugged in, without loopback or key checks. On each resume it
 * hides the key and loop views, shows the plug state and enables OK when plugged. It also posts a
 * task that ends the test 500 ms later. updateUI keeps testresult current from plug broadcasts,
 * and the task returns 1 if it is true and -1 otherwise.
 */
package com.velrolia.AutoTest;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class HeadSetIn extends HeadSetBaseActivity {

    private boolean testresult = false;
    public static HeadSetIn instance;

    /**
     * Reads testresult when it fires, so a plug change during the 500 ms wait still counts.
     */
    private Runnable timeout_exit = new Runnable() {
        public void run() {
            Log.d("Midtest-earphone", "run--20seconds exit,return fail");
            if(testresult == false)
            {
                destroy(-1);
            }
            else{
                destroy(1);
            }

        }
    };
    private Handler mHandler = new Handler();

    @Override
    public void initUI(boolean isHeadsetPlugged) {

        myTitle.setText(R.string.headset_in_test);
        // Static reference to the instance that last ran initUI.
        instance=this;
        if(!isHeadsetPlugged){
            testresult = false;
            mTextView.setText(R.string.headset_not_plug_in);
        }
        else{
            testresult = true;
            mTextView.setText(R.string.headset_plug_in);
            local_ok_button.setEnabled(true);
        }
        mHookKey.setVisibility(View.GONE);
        mNextKey.setVisibility(View.GONE);
        mPrevKey.setVisibility(View.GONE);
        mKeyInfo.setVisibility(View.GONE);
        mLoopInfo.setVisibility(View.GONE);
        // Reposted on every resume, so each resume schedules another end of the test.
        mHandler.postDelayed(timeout_exit, 500);
    }

   public void updateUI(Intent intent)
   {
       String action = intent.getAction();
       if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            Log.d("Midtest-earphone","Macle-get lock");
            String headSetState = "";
            // A state extra of 1 means plugged; a missing extra counts as unplugged.
            boolean plugged = (intent.getIntExtra("state", 0) == 1);
            if (plugged) {
                headSetState = getString(R.string.headset_plug_in);
                mTextView.setText(headSetState);
                local_ok_button.setEnabled(true);
                testresult = true;
            } else {
                headSetState = getString(R.string.headset_not_plug_in);
                mTextView.setText(headSetState);
                testresult = false;
            }
       }
   }

}
