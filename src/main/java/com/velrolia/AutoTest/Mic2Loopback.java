/*
 * Runs the same loopback test on the secondary mic, selecting it before the parent's onResume
 * starts recording and clearing the selection before the parent's pause handling.
 */
package com.velrolia.AutoTest;

public class Mic2Loopback extends Mic1Loopback {

    private final String TAG = "Mic2Loop";

    @Override
    public void onResume() {
        // 选择副Mic为录制通道
        am.setParameters("record_select_mic=secondary-mic");
        super.onResume();
        mMainView.setText(getString(R.string.speak_from_sub_mic));
        title.setText(getString(R.string.mic2_spk_loop));
    }

    @Override
    public void onPause() {
        am.setParameters("record_select_mic=null");
        super.onPause();
    }
}
