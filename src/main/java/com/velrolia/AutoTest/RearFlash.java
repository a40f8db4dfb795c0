/*
 * Supplies camera id "0" to FlashActivity by overriding getCameraId().
 */
package com.velrolia.AutoTest;

import com.velrolia.AutoTest.items.FlashActivity;

public class RearFlash extends FlashActivity {
    @Override
    public String getCameraId() {
        return "0";
    }
}
