/*
 * Sets the top-microphone noise-suppression mode on am while resumed and switches it back to
 * default when paused. It relabels the view and title with the top-mic strings and reports a Call
 * loop type.
 */
package com.velrolia.AutoTest;

public class TopMicToEarpiece extends MainMicToEarpiece {

    private final String TAG="TopMicToEarpiece";


    @Override
    public void onResume() {
        // Set after super.onResume, whose main_ns it replaces. onPause restores the default mode
        // first.
        super.onResume();
        am.setParameters("mic_mode=top_ns");
        mMainView.setText(getString(R.string.tospeak_from_autotest_mic2));
        title.setText(getString(R.string.topspeak_from_auto_mic2));
    }
    @Override
    public LoopType getLoopType(){
        return LoopType.Call;
    }

	@Override
    public void onPause() {
        am.setParameters("mic_mode=default");
        super.onPause();
    }


}
