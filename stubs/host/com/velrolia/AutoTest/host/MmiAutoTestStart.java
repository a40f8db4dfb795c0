// The start of MmiAutoTest under Robolectric, the MMI helper app played by the start itself: each line
// on standard input is sent as com.mmi.helper.request with that type, and each com.mmi.helper.response
// that the app sends is printed, until the input ends and the screens it started have finished (or
// -Dhost.seconds, 3600 by default, pass). Not a test: surefire leaves it out.
package com.velrolia.AutoTest.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velrolia.AutoTest.MmiAutoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentLinkedQueue;

@RunWith(RobolectricTestRunner.class)
public class MmiAutoTestStart {
    private final ConcurrentLinkedQueue<String> requests = new ConcurrentLinkedQueue<>();
    private volatile boolean inputEnded;

    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getStringExtra("type") + " " + intent.getStringExtra("value"));
            }
        }, new IntentFilter("com.mmi.helper.response"), Context.RECEIVER_EXPORTED);
        Host host = new Host(MmiAutoTest.class, new Intent(app, MmiAutoTest.class));
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    requests.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputEnded = true;
        });
        input.setDaemon(true);
        input.start();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("host.seconds", 3600);
        while (System.currentTimeMillis() < end) {
            if (!host.busy() && !requests.isEmpty()) {
                app.sendBroadcast(new Intent("com.mmi.helper.request").putExtra("type", requests.poll()));
            }
            if (!host.step() || (inputEnded && requests.isEmpty() && !host.busy())) {
                break;
            }
        }
    }
}
