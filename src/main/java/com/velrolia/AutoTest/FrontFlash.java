/*
 * Front flash test reusing the flash activity with a null camera id.
 */
package com.velrolia.AutoTest;

import com.velrolia.AutoTest.items.FlashActivity;

public class FrontFlash extends FlashActivity {
    @Override
    public String getCameraId() {
        return null;
    }
}
