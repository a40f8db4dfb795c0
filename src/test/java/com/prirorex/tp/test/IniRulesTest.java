/*
 * Checks IniReader's parsing rules, and the defaults FT_Config_FT8716U fills in for keys an ini
 * leaves out. Each check runs against an ini written to a temporary file.
 */
package com.prirorex.tp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The ini reading that the engine rests on: IniReader's rules and FT_Config's defaults. */
@RunWith(RobolectricTestRunner.class)
public class IniRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String ini(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    @Test
    public void iniReaderRules() throws Exception {
        // Covers trimming of key and value, splitting at the first '=' only, a later duplicate key
        // winning, lines without '=' being ignored, case-sensitive section names, and null for an
        // absent section.
        IniReader r = new IniReader(ini("[A]\n k = v=w \nno equals sign\nd=1\nd=2\n[B]\nx=1\n"));
        assertEquals("v=w", r.getValue("A", "k"));
        assertEquals("2", r.getValue("A", "d"));
        assertNull(r.getValue("A", "no equals sign"));
        assertNull(r.getValue("a", "k"));
        assertNull(r.getValue("C", "x"));
        assertEquals("1", r.getValue("B", "x"));
    }

    @Test
    public void keysBeforeTheFirstSectionAreIgnored() throws Exception {
        assertEquals("1", new IniReader(ini("k=v\n[A]\nx=1\n")).getValue("A", "x"));
    }

    @Test
    public void configDefaults() throws Exception {
        FT_Config_FT8716U c = new FT_Config_FT8716U();
        // A minimal ini: a lower-case IC type, one boolean written as 1, and a single SpecialSet
        // row with two entries.
        assertTrue(c.InitIniRead(ini("[Interface]\nIC_Type=ft8716u\n[TestItem]\nRAWDATA_TEST=true\nCB_TEST=1\n"
                + "[SpecialSet]\nRawData_Max_Tx2=9000,9001\n")));
        c.GetTestParam();
        c.Load_Terminal();
        // ft8716u still maps to 0x400, so the IC type name is matched regardless of case.
        assertEquals(0x400, c.m_Interface.IC_Type);
        assertEquals(0, c.m_Interface.Slave_Addr);
        assertEquals(0, c.m_iIICInterface);
        assertEquals(0, c.m_iIICRWByte);
        assertFalse(c.m_bTestItem[7]);
        assertTrue(c.m_bTestItem[10]);
        FT_Config.stCfg_FT8716U_BasicThreshold b = c.g_stCfg_FT8716U_BasicThreshold;
        assertEquals(5000, b.RawDataTest_Min);
        assertEquals(11000, b.RawDataTest_Max);
        assertEquals(3, b.CBTest_Min);
        assertEquals(100, b.CBTest_Max);
        assertEquals(1200, b.ShortCircuit_ResMin);
        assertEquals(0xFF, b.Factory_ID_Number);
        assertEquals(" ", b.Project_Code);
        assertEquals(11000, c.g_stCfg_Incell_DetailThreshold.RawDataTest_Max[0][0]);
        // RawData_Max_Tx2 fills row 1 by position, so its second value 9001 lands at column 1,
        // while a row the ini does not name keeps the basic maximum of 11000.
        assertEquals(9001, c.g_stCfg_Incell_DetailThreshold.RawDataTest_Max[1][1]);
        assertEquals(0, c.g_stCfg_Incell_DetailThreshold.RawDataTest_Max[1][2]); // a given row sets only its entries
        // Node flags default to 1, checked here at the far corner [39][39].
        assertEquals(1, c.m_bInvalidNode[39][39]);
        assertFalse(c.InitIniRead(tmp.getRoot() + "/missing.ini"));
    }
}
