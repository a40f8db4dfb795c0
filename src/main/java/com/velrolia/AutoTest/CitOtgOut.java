/*
 * OTG removal test that reuses the parent's polling but passes when the fixed USB device has no
 * readable attributes, showing the status text on each poll. Each such poll enables OK and posts
 * the parent's timeout_exit, which ends with 1 two seconds later. Unlike the parent, it has no
 * separate MMI-mode exit of its own.
 */
package com.velrolia.AutoTest;

public class CitOtgOut extends CitOtgIn {
    public static CitOtgOut instance = null;

    @Override
    protected void updateOTGState() {
        // The static handle is refreshed on every poll.
        instance = this;
        if(!isSupportOTGStatus()) {
            return;
        }
        myTitle.setText(R.string.otg_out_test);
        String usb = getUsbDevices();
        StringBuffer buffer = new StringBuffer();
        if (usb.length() == 0) {
            buffer.append(getString(R.string.plug_otg_out));
            buffer.append("\n");
            local_ok_button.setEnabled(true);
            mHandler.postDelayed(timeout_exit, 2000);
        }
        else {
            buffer.append(getString(R.string.pls_plug_otg_out));
            buffer.append("\n");
            buffer.append(usb);
            buffer.append("\n");
            local_ok_button.setEnabled(false);

        }
        mMainView.setText(buffer.toString());
        if (!mStopUpdate) {
            mHandler.postDelayed(mOTGStateUpdater, 1000);
        }
    }
}
