package com.prirorex.tp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.velrolia.AutoTest.host.ShadowJniIic;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The engine run as TpSelftest runs it, with the shipped ini, over the chip stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FT_Test_FT8716UTest {
    // the shipped device file, seen from the tests' working directory (target/root)
    static final String INI = "../../src/main/device/system/etc/Conf_MultipleTest.ini";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void newChip() {
        ShadowJniIic.reset();
    }

    private int runEngine(String ini) throws Exception {
        FT_Test ftTest = new FT_Test_FT8716U();
        assertTrue(ftTest.initDevice(ini));
        ftTest.loadConfig(ini);
        ftTest.createReport(Environment.getExternalStorageDirectory().getPath(), "XXX");
        int result = ftTest.startTestTP();
        ftTest.closeReport();
        ftTest.releaseDevice();
        return result;
    }

    private static String report(String ext) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "XXX." + ext).toPath()));
    }

    @Test
    public void passesOverTheChip() throws Exception {
        assertEquals(0, runEngine(INI));
        assertTrue(report("txt").contains("//ALL TEST PASS"));
        String csv = report("csv");
        assertTrue(csv.startsWith("ECC, 85, 170, IC Name, FT8716U, IC Code, 400,"));
        assertTrue(csv.contains("TestResult,Pass, TestItem Num, 13, "));
    }

    @Test
    public void failsWhenRawDataLeaveTheIniBounds() throws Exception {
        ShadowJniIic.rawData = 11001;
        assertEquals(0x80, runEngine(INI));
        assertTrue(report("txt").contains("Point(1, 1 ): 11001"));
        assertTrue(report("txt").contains("//RawData Test is NG!"));
        assertTrue(report("csv").contains("TestResult,NG, "));
    }

    @Test
    public void refusesAnotherIcType() throws Exception {
        File ini = tmp.newFile("other.ini");
        String text = new String(Files.readAllBytes(new File(INI).toPath()));
        Files.write(ini.toPath(), text.replace("IC_Type=FT8716U", "IC_Type=FT8716").getBytes());
        assertEquals(-6, runEngine(ini.getPath()));
        assertTrue(report("txt").contains("IC Type is Error! ini IC Type = FT8716"));
    }
}
