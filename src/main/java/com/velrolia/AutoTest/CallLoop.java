/*
 * The Call variant of the loopback activity: it reports the Call loop type and shows the call-test
 * hint and title.
 */
package com.velrolia.AutoTest;

public class CallLoop extends LoopbackBaseActivity {

	@Override
	public LoopType getLoopType() {
		return LoopType.Call;
	}

	@Override
	public void initUI() {
		mTextView.setText(R.string.call_test_hint);
		title.setText(R.string.call_test);
	}

}
