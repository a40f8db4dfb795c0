/*
 * Runs the FT8716U touch-panel test engine end to end against ShadowJniIic and checks its result
 * codes and the txt and csv reports it writes to external storage. runEngine follows the engine's
 * call order: initDevice, loadConfig, createReport, startTestTP, closeReport, releaseDevice. Other
 * tests call the protocol and port classes directly. They make ShadowJniIic fail a chosen register
 * address and check that each read path returns a nonzero or negative code.
 */
package com.prirorex.tp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import java.util.Vector;

import fts.jni.bridge.FT_Comm;
import fts.jni.bridge.FT_Comm_FT8716;
import fts.jni.bridge.FT_Port_IIC;

/** The engine run as TpSelftest runs it, with the shipped ini, over the chip stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FT_Test_FT8716UTest {
    // the shipped device file, seen from the tests' working directory (target/root)
    static final String INI = "../../src/main/device/system/etc/Conf_MultipleTest.ini";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void newChip() {
        // ShadowJniIic keeps static state, so raw data, registers and a failing address set by a
        // previous test would otherwise carry over.
        ShadowJniIic.reset();
    }

    private int runEngine(String ini) throws Exception {
        FT_Test ftTest = new FT_Test_FT8716U();
        assertTrue(ftTest.initDevice(ini));
        ftTest.loadConfig(ini);
        // Reports go to external storage under the base name XXX, which report() reads back as
        // XXX.txt and XXX.csv.
        ftTest.createReport(Environment.getExternalStorageDirectory().getPath(), "XXX");
        int result = ftTest.startTestTP();
        ftTest.closeReport();
        ftTest.releaseDevice();
        return result;
    }

    /** The chip's protocol over the stand-in, with the 15 x 24 channels that startTestTP reads. */
    private static FT_Comm_FT8716 protocol() {
        FT_Comm.openDevice("/dev/i2c-1");
        FT_Comm_FT8716 protocol = new FT_Comm_FT8716();
        // The buffers passed in the tests below are 16 by 24, one row more than the 15 Tx channels
        // set here.
        protocol.SetTxRxNum(15, 24);
        return protocol;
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
        // 11001 lies outside the shipped ini's raw-data bounds, so the engine logs Point(1, 1 )
        // with that value, marks the run NG and returns 0x80.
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
        // Only the IC_Type line changes, so the -6 result and the type error come from the type
        // check alone.
        Files.write(ini.toPath(), text.replace("IC_Type=FT8716U", "IC_Type=FT8716").getBytes());
        assertEquals(-6, runEngine(ini.getPath()));
        assertTrue(report("txt").contains("IC Type is Error! ini IC Type = FT8716"));
    }

    @Test
    public void failsTheShortTestWhenSamplingNeverEnds() throws Exception {
        // Register 0x10 held at 1 keeps the chip's sampling from ending, and the engine answers
        // with 0x400, the short-circuit failure.
        ShadowJniIic.reg[0x10] = 1;
        assertEquals(0x400, runEngine(INI));
    }

    @Test
    public void judgesANegativeReadingByItsSign() {
        FT_Test t = new FT_Test_FT8716U();
        // A reading of -150 against bounds of 100 to 200 must fail, even though its magnitude lies
        // inside them.
        assertFalse(t.AnalyzeTestResultInCell(new int[][] {{-150}}, new int[][] {{100}}, new int[][] {{200}}, new int[][] {{1}},
                t.new AnalyzeInfoIncell(1, 1, 0, false), new String[] {""}, new Vector<FT_Test.NodeVal>(), false));
    }

    @Test
    public void cbReadReturnsZeroOnSuccess() {
        assertEquals(0, protocol().GetCiCb(new int[16][24]));
    }

    @Test
    public void cbReadReportsAFailedAddressWrite() {
        FT_Comm_FT8716 protocol = protocol();
        // Failing only address 0x19 is enough to make GetCiCb return nonzero.
        ShadowJniIic.failAddr = 0x19;
        assertNotEquals(0, protocol.GetCiCb(new int[16][24]));
    }

    @Test
    public void rawDataReportsAFailedLineRead() {
        FT_Comm_FT8716 protocol = protocol();
        ShadowJniIic.failAddr = 0x6A;
        assertNotEquals(0, protocol.getRawData(new int[16][24]));
    }

    @Test
    public void chunkedReadReportsAFailedTransfer() {
        protocol();
        ShadowJniIic.failAddr = 0x6A;
        // A failed transfer makes _ReadIIC_Inf return 5 rather than 0.
        assertEquals(5, FT_Comm._ReadIIC_Inf(new char[] {0x6A}, 1, new char[48], 48));
    }

    @Test
    public void registerReadReportsAFailedTransfer() {
        ShadowJniIic.failAddr = 0xA3;
        assertTrue(new FT_Port_IIC().readReg(0xA3) < 0);
    }

    @Test
    public void scanReportsAFailedPoll() {
        FT_Comm_FT8716 protocol = protocol();
        // Lets the first register write through, then fails every later transfer at that address,
        // so startScan's polling sees errors.
        FT_Comm.m_Port = new FT_Port_IIC() {
            @Override
            public int writeReg(int regaddr, int regvalue) {
                int ret = super.writeReg(regaddr, regvalue);
                ShadowJniIic.failAddr = regaddr; // the chip stops answering once the scan starts
                return ret;
            }
        };
        assertNotEquals(0, protocol.startScan(1));
    }

    @Test
    public void closesAProcPortThatNeverOpened() {
        // closeDevice must not throw after an open that failed.
        assertFalse(FT_Comm.openDevice(tmp.getRoot() + "/proc/missing/ftxxxx-debug"));
        FT_Comm.closeDevice();
    }
}
