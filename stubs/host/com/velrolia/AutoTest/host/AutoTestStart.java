// The start of AutoTest under Robolectric, as the launcher starts it on a device: it runs until
// TEST_QUIT ends it, or until -Dhost.seconds (3600 by default) pass. Not a test: surefire leaves it out.
package com.velrolia.AutoTest.host;

import android.content.ComponentName;
import android.content.Intent;

import com.velrolia.AutoTest.AutoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoTestStart {

    @Test
    public void run() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.velrolia.AutoTest", AutoTest.class.getName()));
        Host host = new Host(AutoTest.class, launcher);
        long end = System.currentTimeMillis() + 1000L * Long.getLong("host.seconds", 3600);
        System.out.println("AutoTest is up: the station connects to 127.0.0.1:" + com.velrolia.AutoTest.ShellExe.PORT);
        while (host.step() && System.currentTimeMillis() < end) {
        }
        System.out.println("AutoTest has ended");
    }
}
