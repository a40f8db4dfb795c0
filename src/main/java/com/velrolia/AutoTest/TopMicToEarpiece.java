package com.velrolia.AutoTest;

public class TopMicToEarpiece extends MainMicToEarpiece {

    private final String TAG="TopMicToEarpiece";


    @Override
    public void onResume() {
        // Set before super.onResume so the top-mic mode is already in place when the parent
        // resumes. onPause restores the default mode first.
        am.setParameters("mic_mode=top_ns");
        super.onResume();
        mMainView.setText(getString(R.string.tospeak_from_autotest_mic2));
        title.setText(getString(R.string.topspeak_from_auto_mic2));
    }
    @Override
    public LoopType setLoopType(){
        return LoopType.Call;
    }

	@Override
    public void onPause() {
        am.setParameters("mic_mode=default");
        super.onPause();
    }


}
