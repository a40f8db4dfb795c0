/*
 * Runs the abnormal reboot and power-off services on the JVM against the absolute stability
 * folder. setUp creates the folder before each test, and tearDown removes it afterwards only when
 * the test created /mnt/vendor itself. The reboot test decodes its one record with the key it
 * passes to Coder and matches the two entries the record must hold.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The services write the device's absolute /mnt/vendor/persist/stability; the test makes and removes it. */
@RunWith(RobolectricTestRunner.class)
public class AbnormalServicesTest {
    private static final File VENDOR = new File("/mnt/vendor");
    private static final File STABILITY = new File("/mnt/vendor/persist/stability");
    private boolean made;

    @Before
    public void setUp() {
        // Recorded before mkdirs, so tearDown deletes /mnt/vendor only when this test created it
        // and leaves an existing tree alone.
        made = !VENDOR.exists();
        assertTrue("no stability folder", STABILITY.mkdirs() || STABILITY.isDirectory());
    }

    @After
    public void tearDown() {
        if (made) {
            FileUtil.deleteDir(VENDOR);
        }
    }

    @Test
    public void rebootServiceRecordsEachRestartAfterTheFirstInOneEncryptedFile() throws Exception {
        AbnormalRebootService service = Robolectric.buildService(AbnormalRebootService.class).create().get();
        service.onHandleIntent(new Intent());
        // The first run sets sys.kernel.firstboot and writes no record; only later runs count as
        // abnormal restarts.
        assertEquals(0, STABILITY.list().length);
        assertFalse(SystemProperties.get("sys.kernel.firstboot").isEmpty());

        service.onHandleIntent(new Intent());
        service.onHandleIntent(new Intent());
        File[] records = STABILITY.listFiles();
        // The two further runs append to one file rather than creating one file per restart.
        assertEquals(1, records.length);
        assertTrue(records[0].getName().matches("abnormal_reboot_\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d\\.txt"));
        String text = new String(Coder.decryptAES("AES_KEY_PLACEHOLDER_32_BYTES_XXX".getBytes(), "AES",
                Coder.decodeBase64Bytes(Util.readTextFile(records[0], 0, null))));
        // Each entry is three labelled lines followed by 32 dashes; {2} requires exactly the two
        // later restarts.
        assertTrue(text, text.matches("(abnormalReboot:    framework\nversion:           " + Build.VERSION.INCREMENTAL
                + "\nhappenedTime:      [-0-9:]+\n-{32}\n){2}"));
    }

    @Test
    public void powerOffServiceRecordsNothingWithoutAPowerOffReason() {
        AbnormalPowerOffService service = Robolectric.buildService(AbnormalPowerOffService.class).create().get();
        service.onHandleIntent(new Intent());
        assertEquals(0, STABILITY.list().length);
    }
}
