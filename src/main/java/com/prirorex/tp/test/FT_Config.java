/*
 * Holds touch-panel test settings read from an INI file and provides typed lookups over that file.
 * A caller first runs InitIniRead to build m_Inireader, then GetTestParam, which runs the section
 * loaders in a fixed order: Valid_File, Interface and Config, then the protected TestItem,
 * Basic_Threshold, SpecialSet and INVALID_NODE hooks, whose bodies are empty here. The loaders
 * with bodies read through the GetParamValue overloads, which all query m_Inireader and fall back
 * to a default when a key is absent. Parsed values land in public fields and in inner per-chip
 * threshold holders whose arrays are sized by MAX_CHANNEL_NUM.
 */
package com.prirorex.tp.test;

import fts.jni.bridge.FT_Base;

import java.io.IOException;

/**
 * All state, including the final constants, belongs to the instance, so each FT_Config and each
 * inner holder built from it carries its own copies and its own allocated arrays.
 */
public class FT_Config {

    // common const value
    public final int MAX_CHANNEL_NUM = 80;
    /**
     * MAX_CHANNEL_NUM is a final int set from a literal, so it is a constant expression, and the
     * array initializers below and the inner-class constructors can use it. Every alias here
     * equals 80.
     */
    public final int MAX_CHANNEL = MAX_CHANNEL_NUM;

    /**
     * TX and RX limits share the single value 80. That lets the square
     * [MAX_CHANNEL_NUM][MAX_CHANNEL_NUM] arrays be indexed by either axis with indices 0 to 79.
     */
    public final int TX_NUM_MAX = MAX_CHANNEL_NUM;
    public final int RX_NUM_MAX = MAX_CHANNEL_NUM;

    /**
     * Integer division gives 80 / 2 = 40. This bounds both grid overloads of GetParamValue, so
     * only the top-left 40 by 40 block of any 80 by 80 array passed to them is written, and the
     * rest keeps its prior contents.
     */
    protected final int CONFIG_MAX_NUM = MAX_CHANNEL_NUM / 2;
    public final int KeyNumTotal = 6;

    // Section Name
    protected final String SC_Valid_File = "Valid_File";
    /**
     * Each section name is passed unchanged as strSection to m_Inireader.getValue, so it must
     * match the section header text that the reader holds.
     */
    protected final String SC_Terminal = "Android_Terminal";
    protected final String SC_Interface = "Interface";
    protected final String SC_Config = "Config";
    protected final String SC_TestItem = "TestItem";
    protected final String SC_Basic_Threshold = "Basic_Threshold";
    protected final String SC_SpecialSet = "SpecialSet";
    protected final String SC_INVALID_NODE = "INVALID_NODE";

    // valid at OnlyMultipleTest now.
    public int m_iOnlyMultipleTest = 0;

    // Android_Terminal(GUI Testing)
    public int m_iIICInterface = 0;
    /**
     * Filled only by Load_Terminal, from the keys I2C_Index and RW_Byte. GetTestParam does not
     * call Load_Terminal, so these stay 0 unless a caller runs it separately.
     */
    public int m_iIICIndex = 0;
    public int m_iIICRWByte = 0;

    /**
     * Terminal switches are read with the int overload, so a missing or empty key leaves 0 and
     * non-numeric text throws NumberFormatException.
     */
    public int m_iCustomConfPath = 0;
    public int m_iAutoSave = 0;
    /**
     * Read with the String overload, so both a missing and an empty value give the empty-string
     * default.
     */
    public String m_strResultPath = "";
    public int m_iAutoRun = 0;

    // Interface
    public class FT_Config_Interface {
        /**
         * strICType keeps the raw IC_Type text from the file, and IC_Type holds the numeric code
         * that Load_Interface derives from it through FT_Base.NameToCode.
         */
        public String strICType = "";
        public int IC_Type = 0;

        public int Normalize_Type = 0;
        public int Interface_Type = 0;
        /**
         * The initial 0x70 (112) holds only until Load_Interface runs. That method always
         * overwrites the field, and with the key absent its default text "0" yields 0, not 0x70.
         */
        public int Slave_Addr = 0x70;
    }

    /**
     * Created with the outer instance because FT_Config_Interface is a non-static inner class.
     * Load_Interface fills it in place rather than replacing it.
     */
    public FT_Config_Interface m_Interface = new FT_Config_Interface();

    // Config
    public int m_iRun_Mode = 0;

    // TestItem
    public boolean[] m_bTestItem = null;

    // Basic_Threshold
    public int[] m_iBasic_Threshold = null;
    /**
     * The CM limits here are float, while the matching fields in stCfg_MCap_DetailThreshold are
     * double. Copying between them needs an explicit narrowing or widening.
     */
    public float[][] m_CMTest_Min = new float[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public float[][] m_CMTest_Max = new float[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[] m_RawDataTest_Min = new int[MAX_CHANNEL_NUM];
    public int[] m_RawDataTest_Max = new int[MAX_CHANNEL_NUM];
    public int[] m_CbTest_Min = new int[MAX_CHANNEL_NUM];
    public int[] m_CbTest_Max = new int[MAX_CHANNEL_NUM];
    public int[] m_DeltaCxTest_Sort = new int[MAX_CHANNEL_NUM];
    public int[] m_DeltaCbTest_Base = new int[MAX_CHANNEL_NUM];

    /**
     * Per-node thresholds are stored as full 80 by 80 int grids, and each one holds 6400 entries
     * that are allocated when FT_Config is constructed.
     */
    public int[][] m_NoistTestCoefficient_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_LCDNoistTest_Coefficient_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_RawDataTest_Low_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_RawDataTest_Low_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_RawDataTest_High_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_RawDataTest_High_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

    public int[][] m_ScapRawData_ON_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ScapRawData_ON_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ScapRawData_OFF_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ScapRawData_OFF_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

    public int[][] m_ScapCB_ON_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ScapCB_ON_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ScapCB_OFF_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ScapCB_OFF_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

    public int[][] m_RxShortTest_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_RxShortTest_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_TxShortTest_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_TxShortTest_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

    /**
     * The int and boolean invalid-node grids line up with the two grid overloads of GetParamValue:
     * one fills ints with 1/0 defaults, the other fills booleans.
     */
    public int[][] m_bInvalidNode = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public boolean[][] m_bInvalidNodeS = new boolean[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

    public int[][] m_ForceTouch_ScapRawData_ON_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ForceTouch_ScapRawData_ON_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ForceTouch_ScapRawData_OFF_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ForceTouch_ScapRawData_OFF_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

    public int[][] m_ForceTouch_ScapCB_ON_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ForceTouch_ScapCB_ON_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ForceTouch_ScapCB_OFF_Max_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] m_ForceTouch_ScapCB_OFF_Min_Node = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

    public int[][] SITORawdata_TxLinearityTest_Base = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
    public int[][] SITORawdata_RxLinearityTest_Base = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

    /**
     * Stays null until InitIniRead succeeds. Every GetParamValue overload dereferences it, so
     * running GetTestParam or Load_Terminal first throws NullPointerException.
     */
    public IniReader m_Inireader = null;

    // detail and basic threshold sets
    stCfg_MCap_DetailThreshold g_stCfg_MCap_DetailThreshold = new stCfg_MCap_DetailThreshold();
    /**
     * These detail and per-chip holders are package-private inner instances built eagerly with
     * FT_Config. Each one's constructor sizes its arrays from the enclosing instance's
     * MAX_CHANNEL_NUM.
     */
    stCfg_SCap_DetailThreshold g_stCfg_SCap_DetailThreshold = new stCfg_SCap_DetailThreshold();
    stCfg_Incell_DetailThreshold g_stCfg_Incell_DetailThreshold = new stCfg_Incell_DetailThreshold();
    stCfg_FT5X16_BasicThreshold g_stCfg_FT5X16_BasicThreshold = new stCfg_FT5X16_BasicThreshold();
    stCfg_FT5X22_BasicThreshold g_stCfg_FT5X22_BasicThreshold = new stCfg_FT5X22_BasicThreshold();
    stCfg_FT5822_BasicThreshold g_stCfg_FT5822_BasicThreshold = new stCfg_FT5822_BasicThreshold();
    stCfg_FT3C47_BasicThreshold g_stCfg_FT3C47_BasicThreshold = new stCfg_FT3C47_BasicThreshold();
    stCfg_FT3D47_BasicThreshold g_stCfg_FT3D47_BasicThreshold = new stCfg_FT3D47_BasicThreshold();
    stCfg_FT8606_BasicThreshold g_stCfg_FT8606_BasicThreshold = new stCfg_FT8606_BasicThreshold();
    stCfg_FT8607_BasicThreshold g_stCfg_FT8607_BasicThreshold = new stCfg_FT8607_BasicThreshold();
    stCfg_FT8716_BasicThreshold g_stCfg_FT8716_BasicThreshold = new stCfg_FT8716_BasicThreshold();
    stCfg_FT8736_BasicThreshold g_stCfg_FT8736_BasicThreshold = new stCfg_FT8736_BasicThreshold();
    stCfg_FT8006_BasicThreshold g_stCfg_FT8006_BasicThreshold = new stCfg_FT8006_BasicThreshold();
    stCfg_FT8716U_BasicThreshold g_stCfg_FT8716U_BasicThreshold = new stCfg_FT8716U_BasicThreshold();

    // Android_Config
    public boolean InitIniRead(String strIniFile) {
        // Returns true only when the IniReader constructor completes. On IOException the
        // assignment never happens, so m_Inireader keeps whatever it held before, which is null on
        // first use, and the stack trace is printed.
        boolean bRet = false;
        try {
            m_Inireader = new IniReader(strIniFile);
            bRet = true;
        } catch (IOException e) {
            bRet = false;
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Runs the section loaders in a fixed order. Load_Terminal is not part of this sequence, and
     * Load_Config, which does run here, writes m_iRun_Mode. Each overridable hook runs after
     * Valid_File, Interface and Config are already loaded.
     */
    public void GetTestParam()
    {
        // Valid_File
        Load_Valid_File();

        // Interface
        Load_Interface();

        // Config
        Load_Config();

        // TestItem
        Load_TestItem();

        // Basic_Threshold
        Load_Basic_Threshold();

        // SpecialSet
        Load_SpecialSet();

        // INVALID Node
        Load_INVALID_NODE();
    }

    // Valid_File
    public void Load_Valid_File() {
        // OnlyMultipleTest
        m_iOnlyMultipleTest = GetParamValue(SC_Valid_File, "OnlyMultipleTest", 0);

    }

    // Interface
    public void Load_Interface() {
        // IC_Type
        m_Interface.strICType = GetParamValue(SC_Interface, "IC_Type", "");
        // FT_Base.NameToCode maps the IC name text to the numeric IC_Type, so this must follow the
        // read of strICType. An empty name is passed through as is.
        m_Interface.IC_Type = FT_Base.NameToCode(m_Interface.strICType);

        // Normalize_Type
        m_Interface.Normalize_Type = GetParamValue(SC_Interface, "Normalize_Type", 0);
        // Interface_Type
        m_Interface.Interface_Type = GetParamValue(SC_Interface, "Interface_Type", 0);

        // Slave_Addr is stored as hex text
        String strSlave_Addr = GetParamValue(SC_Interface, "Slave_Addr", "0");
        // Strips every lowercase "0x" occurrence: "0x70" becomes "70". A value with no prefix is
        // still read as hex below, so "70" also gives 112. An uppercase "0X70" is left as is and
        // makes parseInt throw NumberFormatException.
        strSlave_Addr = strSlave_Addr.replace("0x", "");
        // Parses in base 16: "70" gives 112 and the default "0" gives 0. A value that is "0x"
        // alone becomes empty after stripping and throws NumberFormatException.
        m_Interface.Slave_Addr = Integer.parseInt(strSlave_Addr, 16);
    }

    // Android_Terminal
    public void Load_Terminal() {
        // I2C_Interface
        m_iIICInterface = GetParamValue(SC_Terminal, "I2C_Interface", 0);
        // I2C_Index
        m_iIICIndex = GetParamValue(SC_Terminal, "I2C_Index", 0);

        // The key name in the file is RW_Byte, which differs from the field name.
        m_iIICRWByte = GetParamValue(SC_Terminal, "RW_Byte", 0);

        // CustomConfPath
        m_iCustomConfPath = GetParamValue(SC_Terminal, "CustomConfPath", 0);
        // AutoSave
        m_iAutoSave = GetParamValue(SC_Terminal, "AutoSave", 0);
        // ResultPath
        m_strResultPath = GetParamValue(SC_Terminal, "ResultPath", "");
        // AutoRun
        m_iAutoRun = GetParamValue(SC_Terminal, "AutoRun", 0);

        // Run_Mode
        m_iRun_Mode = GetParamValue(SC_Config, "Run_Mode", 0);
    }

    /**
     * Sets m_iRun_Mode from the Config section. Load_Terminal writes the same field from the same
     * key, so whichever of the two runs last decides the value, and both give 0 when the key is
     * missing.
     */
    protected void Load_Config() {
        m_iRun_Mode = GetParamValue(SC_Config, "Run_Mode", 0);
    }

    /**
     * Does nothing in this class. As a protected hook called from GetTestParam, it lets a subclass
     * override it to read the TestItem section into m_bTestItem or its own fields.
     */
    protected void Load_TestItem() {

    }

    /**
     * Empty here. A subclass override runs in this slot of GetTestParam, after the interface and
     * IC type are known, which allows chip-specific threshold loading.
     */
    protected void Load_Basic_Threshold() {

    }

    /**
     * Empty hook for the SpecialSet section, called by GetTestParam after Load_Basic_Threshold.
     */
    protected void Load_SpecialSet() {

    }

    /**
     * Empty hook called last by GetTestParam. Work on invalid nodes placed here can rely on every
     * other section having been loaded already.
     */
    protected void Load_INVALID_NODE() {

    }


    /**
     * Reads a 0/1 flag. Only the text "1" gives true; any other present value, including "0",
     * "true" or an empty string, gives false. nDefault is used only when getValue returns null.
     */
    protected boolean GetParamValue(String strSection, String strItem, boolean nDefault) {
        // Starting at false is what makes every present value other than "1" come out false, since
        // only the "1" branch changes it.
        boolean bRet = false;
        String strReslut = m_Inireader.getValue(strSection, strItem);

        if (strReslut != null) {
            if (strReslut.equalsIgnoreCase("1")) {
                bRet = true;
            }
        } else {
            bRet = nDefault;
        }

        return bRet;
    }

    /**
     * Fills the first nConfig_Max_Num rows of a grid, each row from its own numbered key. nResult
     * must have at least that many rows, or the loop throws ArrayIndexOutOfBoundsException.
     */
    protected void GetParamValue(String strSection, String strItem, int[][] nResult, int nDefault, int nConfig_Max_Num) {
        for (int i = 0; i < nConfig_Max_Num; i++) {
            // Row keys are numbered from 1. For strItem "Row" and nConfig_Max_Num 3, the keys read
            // are Row1, Row2 and Row3, which fill nResult[0], nResult[1] and nResult[2].
            String strItemX = strItem + (i + 1);
            GetParamValue(strSection, strItemX, nResult[i], nDefault);
        }
    }

    /**
     * Parses a comma-separated list into nResult starting at index 0. Entries past the parsed
     * count keep their previous values, so "10, 20" writes only indices 0 and 1. A missing key
     * instead fills all MAX_CHANNEL_NUM slots with nDefault.
     */
    protected void GetParamValue(String strSection, String strItem, int[] nResult, int nDefault) {
        String strReslut = m_Inireader.getValue(strSection, strItem);

        if (strReslut != null) {
            String splitChar = ",";
            // String.split drops trailing empty pieces, so "1,2," yields two values. A present but
            // empty value yields one empty piece, which makes Integer.valueOf throw
            // NumberFormatException.
            String[] strArray = strReslut.split(splitChar);
            int num = strArray.length;
            for (int i = 0; i < num; i++) {
                // Each piece is trimmed before parsing, so spaces around commas are accepted. More
                // than nResult.length values throws ArrayIndexOutOfBoundsException, and
                // non-numeric text throws NumberFormatException.
                nResult[i] = Integer.valueOf(strArray[i].trim()).intValue();
            }
        } else {
            // The default fill always covers MAX_CHANNEL_NUM (80) slots, regardless of how many
            // values the key would have had. It therefore requires nResult to hold at least 80
            // entries.
            for (int i = 0; i < MAX_CHANNEL_NUM; i++) {
                nResult[i] = nDefault;
            }
        }
    }

    /**
     * Reads a 40 by 40 grid of 0/1 flags, with one key per cell, which makes 1600 lookups. Only
     * the text "1" gives true, any other present text gives false, and a missing cell gets
     * bDefault.
     */
    protected void GetParamValue(String strSection, String strItem, boolean[][] bResult, boolean bDefault)
    {
        // Invalid_Node[40][40]
        String strItemX = "";
        String strReslut = "";

        int i = 0;
        int j = 0;
        for (i = 0; i < CONFIG_MAX_NUM; i++) {
            for (j = 0; j < CONFIG_MAX_NUM; j++) {
                // Key indices are 1-based. For strItem "Node", cell bResult[2][6] comes from the
                // key "Node[3][7]".
                strItemX = strItem + "[" + (i + 1) + "]" + "[" + (j + 1) + "]";
                strReslut = m_Inireader.getValue(strSection, strItemX);
                if (strReslut != null) {
                    if (strReslut.equalsIgnoreCase("1")) {
                        bResult[i][j] = true;
                    } else {
                        bResult[i][j] = false;
                    }
                } else {
                    bResult[i][j] = bDefault;
                }
            }
        }
    }

    /**
     * Integer counterpart of the boolean grid reader. A present, non-empty cell is parsed as an
     * int, and a missing or empty cell becomes 1 when bValue is true, else 0.
     */
    protected void GetParamValue(String strSection, String strItem, int[][] nResult, boolean bValue) {
        // Invalid_Node[40][40]
        String strItemX = "";
        String strReslut = "";

        int i = 0;
        int j = 0;
        for (i = 0; i < CONFIG_MAX_NUM; i++) {
            for (j = 0; j < CONFIG_MAX_NUM; j++) {
                strItemX = strItem + "[" + (i + 1) + "]" + "[" + (j + 1) + "]";
                strReslut = m_Inireader.getValue(strSection, strItemX);
                if (strReslut != null && !strReslut.isEmpty()) {
                    // The value is not trimmed here, unlike the list reader, so " 5" throws
                    // NumberFormatException, as does any non-numeric text.
                    nResult[i][j] = Integer.valueOf(strReslut);
                } else {
                    nResult[i][j] = (bValue) ? 1 : 0;
                }
            }
        }
    }

    /**
     * Reads one int. A null or empty value returns nDefault, while any other text must be a plain
     * decimal integer with no surrounding spaces, or Integer.valueOf throws NumberFormatException.
     */
    protected int GetParamValue(String strSection, String strItem, int nDefault) {
        int nRet = 0;
        String strReslut = m_Inireader.getValue(strSection, strItem);

        if (strReslut != null && !strReslut.isEmpty()) {
            nRet = Integer.valueOf(strReslut).intValue();
        } else {
            nRet = nDefault;
        }

        return nRet;
    }

    /**
     * Returns the stored text exactly as getValue gives it. Both null and the empty string fall
     * back to strDefault, so a key cannot be loaded as an explicitly empty value when the default
     * is non-empty.
     */
    protected String GetParamValue(String strSection, String strItem, String strDefault) {
        String strRet = "";
        String strReslut = m_Inireader.getValue(strSection, strItem);

        if (strReslut != null && !strReslut.isEmpty()) {
            strRet = strReslut;
        } else {
            strRet = strDefault;
        }

        return strRet;
    }

    /**
     * Multi-cap detail thresholds, stored as per-node grids. The constructor allocates each one
     * and leaves every cell at 0 until a loader fills it.
     */
    class stCfg_MCap_DetailThreshold {
        stCfg_MCap_DetailThreshold() {
            InvalidNode = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            InvalidNodes = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            RawDataTest_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            RawDataTest_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

            RawDataTest_Low_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            RawDataTest_Low_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            RawDataTest_High_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            RawDataTest_High_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

            RxCrosstalkTest_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            RxCrosstalkTest_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            PanelDifferTest_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            PanelDifferTest_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            RxLinearityTest_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            TxLinearityTest_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

            TxShortTest_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            TxShortTest_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            TxShortAdvance = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

            SCapRawDataTest_ON_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            SCapRawDataTest_ON_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            SCapRawDataTest_OFF_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            SCapRawDataTest_OFF_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

            SCapCbTest_ON_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            SCapCbTest_ON_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            SCapCbTest_OFF_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            SCapCbTest_OFF_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

            // FORCETOUCH_ROW is a blank final, so it must be assigned here, before the force-touch
            // arrays that use it. With the value 1, each force-touch array is a single row of 80
            // entries.
            FORCETOUCH_ROW = 1;
            ForceTouch_SCapRawDataTest_ON_Max = new int[FORCETOUCH_ROW][MAX_CHANNEL_NUM];
            ForceTouch_SCapRawDataTest_ON_Min = new int[FORCETOUCH_ROW][MAX_CHANNEL_NUM];
            ForceTouch_SCapRawDataTest_OFF_Max = new int[FORCETOUCH_ROW][MAX_CHANNEL_NUM];
            ForceTouch_SCapRawDataTest_OFF_Min = new int[FORCETOUCH_ROW][MAX_CHANNEL_NUM];

            ForceTouch_SCapCbTest_ON_Max = new int[FORCETOUCH_ROW][MAX_CHANNEL_NUM];
            ForceTouch_SCapCbTest_ON_Min = new int[FORCETOUCH_ROW][MAX_CHANNEL_NUM];
            ForceTouch_SCapCbTest_OFF_Max = new int[FORCETOUCH_ROW][MAX_CHANNEL_NUM];
            ForceTouch_SCapCbTest_OFF_Min = new int[FORCETOUCH_ROW][MAX_CHANNEL_NUM];

            // The CM limits are double here, unlike the float m_CMTest_Min and m_CMTest_Max of the
            // outer class.
            CMTest_Min = new double[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            CMTest_Max = new double[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            NoistTest_Coefficient = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            LCDNoistTest_Coefficient = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            SITORawdata_RxLinearityTest_Base = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            SITORawdata_TxLinearityTest_Base = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];

            UniformityRxLinearityTest_Hole = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            UniformityTxLinearityTest_Hole = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
        }

        int[][] InvalidNode;
        int[][] InvalidNodes;
        // RawData Test
        int[][] RawDataTest_Min;
        int[][] RawDataTest_Max;

        int[][] RawDataTest_Low_Min;
        int[][] RawDataTest_Low_Max;
        int[][] RawDataTest_High_Min;
        int[][] RawDataTest_High_Max;

        int[][] RxCrosstalkTest_Max;
        int[][] RxCrosstalkTest_Min;
        int[][] PanelDifferTest_Max;
        int[][] PanelDifferTest_Min;
        int[][] RxLinearityTest_Max;
        int[][] TxLinearityTest_Max;

        // TX-short
        int[][] TxShortTest_Max;
        int[][] TxShortTest_Min;
        int[][] TxShortAdvance;

        // s-cap test
        int[][] SCapRawDataTest_ON_Max;
        int[][] SCapRawDataTest_ON_Min;
        int[][] SCapRawDataTest_OFF_Max;
        int[][] SCapRawDataTest_OFF_Min;

        int[][] SCapCbTest_ON_Max;
        int[][] SCapCbTest_ON_Min;
        int[][] SCapCbTest_OFF_Max;
        int[][] SCapCbTest_OFF_Min;

        // forcetouch scap test cfg
        final int FORCETOUCH_ROW;
        int[][] ForceTouch_SCapRawDataTest_ON_Max;
        int[][] ForceTouch_SCapRawDataTest_ON_Min;
        int[][] ForceTouch_SCapRawDataTest_OFF_Max;
        int[][] ForceTouch_SCapRawDataTest_OFF_Min;

        int[][] ForceTouch_SCapCbTest_ON_Max;
        int[][] ForceTouch_SCapCbTest_ON_Min;
        int[][] ForceTouch_SCapCbTest_OFF_Max;
        int[][] ForceTouch_SCapCbTest_OFF_Min;

        double[][] CMTest_Min;
        double[][] CMTest_Max;
        int[][] NoistTest_Coefficient;
        int[][] LCDNoistTest_Coefficient;
        int[][] SITORawdata_RxLinearityTest_Base;
        int[][] SITORawdata_TxLinearityTest_Base;
        int[][] UniformityRxLinearityTest_Hole;
        int[][] UniformityTxLinearityTest_Hole;
    }

    /**
     * Self-cap detail thresholds, kept as one-dimensional lists of 80 entries per item. This
     * matches the shape that the comma-list GetParamValue overload fills.
     */
    class stCfg_SCap_DetailThreshold {
        stCfg_SCap_DetailThreshold() {
            TempData = new int[MAX_CHANNEL_NUM];
            RawDataTest_Max = new int[MAX_CHANNEL_NUM];
            RawDataTest_Min = new int[MAX_CHANNEL_NUM];

            CiTest_Max = new int[MAX_CHANNEL_NUM];
            CiTest_Min = new int[MAX_CHANNEL_NUM];

            DeltaCiTest_Base = new int[MAX_CHANNEL_NUM];
            DeltaCiTest_AnotherBase1 = new int[MAX_CHANNEL_NUM];
            DeltaCiTest_AnotherBase2 = new int[MAX_CHANNEL_NUM];

            CiDeviationTest_Base = new int[MAX_CHANNEL_NUM];

            NoiseTest_Max = new int[MAX_CHANNEL_NUM];
            DeltaCxTest_Sort = new int[MAX_CHANNEL_NUM];
            DeltaCxTest_Area = new int[MAX_CHANNEL_NUM];

            CbTest_Max = new int[MAX_CHANNEL_NUM];
            CbTest_Min = new int[MAX_CHANNEL_NUM];

            DeltaCbTest_Base = new int[MAX_CHANNEL_NUM];
            DifferTest_Base = new int[MAX_CHANNEL_NUM];

            CBDeviationTest_Base = new int[MAX_CHANNEL_NUM];
            K1DifferTest_Base = new int[MAX_CHANNEL_NUM];
        }

        int[] TempData;
        // Ci Test (RawData Test)
        int[] RawDataTest_Max;
        int[] RawDataTest_Min;

        int[] CiTest_Max;
        int[] CiTest_Min;

        // Delta CiTest(RawData DeltaTest)
        int[] DeltaCiTest_Base;
        int[] DeltaCiTest_AnotherBase1;
        int[] DeltaCiTest_AnotherBase2;

        // CiDeviationTest(RawData DeviationTest)
        int[] CiDeviationTest_Base;

        // Noise Test
        int[] NoiseTest_Max;
        // Delta Cx Ali
        int[] DeltaCxTest_Sort;
        int[] DeltaCxTest_Area;

        // CB Test
        int[] CbTest_Max;
        int[] CbTest_Min;

        // DeltaCb Test
        int[] DeltaCbTest_Base;
        int[] DifferTest_Base;

        // CBDeviationTest(RawData DeviationTest)
        int[] CBDeviationTest_Base;

        // K1 DifferTest
        int[] K1DifferTest_Base;
    }

    /**
     * In-cell detail thresholds, as 80 by 80 grids that start at 0. The two invalid-node grids sit
     * alongside the RawData, CB and uniformity limits.
     */
    class stCfg_Incell_DetailThreshold {
        stCfg_Incell_DetailThreshold() {
            InvalidNode = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            InvalidNodes = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            RawDataTest_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            RawDataTest_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            CBTest_Min = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            CBTest_Max = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            CBUniformityTest_CHX_Linearity = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            CBUniformityTest_CHY_Linearity = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            DifferUniformityTest_CHX_Linearity = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
            DifferUniformityTest_CHY_Linearity = new int[MAX_CHANNEL_NUM][MAX_CHANNEL_NUM];
        }

        int[][] InvalidNode;
        int[][] InvalidNodes;
        // RawData Test
        int[][] RawDataTest_Min;
        int[][] RawDataTest_Max;

        // CB Test
        int[][] CBTest_Min;
        int[][] CBTest_Max;

        // Uniformity Test
        int[][] CBUniformityTest_CHX_Linearity;
        int[][] CBUniformityTest_CHY_Linearity;
        int[][] DifferUniformityTest_CHX_Linearity;
        int[][] DifferUniformityTest_CHY_Linearity;
    }

    /**
     * Flat scalar thresholds for one chip family. Each field starts at 0, false or the empty
     * string, and the empty constructor adds nothing beyond those initializers.
     */
    class stCfg_FT5X16_BasicThreshold {
        stCfg_FT5X16_BasicThreshold() {
        }

        int FW_VER_VALUE = 0;
        int Factory_ID_Number = 0;
        String Project_Code = "";
        int IC_Version = 0;
        // RawData
        int RawDataTest_Min = 0;
        int RawDataTest_Max = 0;
        boolean RawDataTest_ModifyRawData = false;
        int RawDataTest_OffsetValue = 0;
        // PanelDiffer
        int PanelDifferTest_Min = 0;
        int PanelDifferTest_Max = 0;
        int PanelDifferTest_VolLevel = 0;
        int PanelDifferTest_SetVol = 0;
        int PanelDifferTest_StartVol = 0;
        int PanelDifferTest_EndVol = 0;
        // ChannelCheck
        int ChannelNumTest_TxNum = 0;
        int ChannelNumTest_RxNum = 0;

        // ResetPinTestAddr
        int ResetPinTest_RegAddr = 0;
        // IntPinTestAddr
        int IntPinTest_RegAddr = 0;

        // Noise
        int NoiseTest_Max = 0;
        int NoiseTest_Frames = 0;
        int NoiseTest_Time = 0;
        int NoiseTest_SampeMode = 0;
        int NoiseTest_NoiseMode = 0;
        int NoiseTest_ShowTip = 0;

        // RxCrosstalk
        int RxCrosstalkTest_Min = 0;
        int RxCrosstalkTest_Max = 0;

        int RawDataRxDeviationTest_Max = 0;
        int RawDataUniformityTest_Percent = 0;
        int RxLinearityTest_Max = 0;
        int TxLinearityTest_Max = 0;
        int DifferDataUniformityTest_Percent = 0;

        // Calibration Test
        boolean ClbTest_StoreClbResult = false;
        int ClbNoiseTest_RawDataFrames = 0;
        int ClbNoiseTest_Deviation = 0;

        // Rx Differ Analyze
        int iRxDifferAnalyzeMin = 0;
        int iRxDifferAnalyzeMax = 0;
        int iRxDifferAnalyzeAvg = 0;
    }

    /**
     * Scalar basic thresholds for another chip family. It adds frequency, waterproof, pattern,
     * LCD-noise and wafer-range settings on top of the common version, project and ID fields.
     */
    class stCfg_FT5X22_BasicThreshold {
        stCfg_FT5X22_BasicThreshold() {
        }

        int FW_VER_VALUE = 0;
        int Factory_ID_Number = 0;
        String Project_Code = "";
        boolean bOri_ProjectCode = false;
        int IC_Version = 0;
        int LCM_ID = 0;
        int PANEL_ID = 0;

        // Raw Data
        // low_min/low_max/high_min/high_max/low_high_freq,/high frequency
        int RawDataTest_Low_Min = 0;
        int RawDataTest_Low_Max = 0;
        int RawDataTest_High_Min = 0;
        int RawDataTest_High_Max = 0;
        int RawDataTest_SetLowFreq = 0;
        int RawDataTest_SetHighFreq = 0;
        int AdcDetect_Max = 0;

        // SCAP CB Test
        int SCapCbTest_OFF_Min = 0;
        int SCapCbTest_OFF_Max = 0;
        int SCapCbTest_ON_Min = 0;
        int SCapCbTest_ON_Max = 0;
        boolean SCapCbTest_LetTx_Disable = false;
        int SCapCbTest_SetWaterproof_OFF = 0;
        int SCapCbTest_SetWaterproof_ON = 0;

        // SCAP RawData Test
        int SCapRawDataTest_OFF_Min = 0;
        int SCapRawDataTest_OFF_Max = 0;
        int SCapRawDataTest_ON_Min = 0;
        int SCapRawDataTest_ON_Max = 0;
        boolean SCapRawDataTest_LetTx_Disable = false;
        int SCapRawDataTest_SetWaterproof_OFF = 0;
        int SCapRawDataTest_SetWaterproof_ON = 0;

        // Channel check
        boolean bChannelTestMapping = false;
        boolean bChannelTestNoMapping = false;
        int ChannelNumTest_TxNum = 0;
        int ChannelNumTest_RxNum = 0;
        int ChannelNumTest_TxNpNum = 0;
        int ChannelNumTest_RxNpNum = 0;

        // Reset Pin Test
        int ResetPinTest_RegAddr = 0;

        // Interrupt PIN Test
        int IntPinTest_RegAddr = 0;
        int IntPinTest_TestNum = 0;

        // Noise Test
        int NoiseTest_Max = 0;
        int GloveNoiseTest_Coefficient = 0;
        int NoiseTest_Frames = 0;
        int NoiseTest_Time = 0;
        int NoiseTest_SampeMode = 0;
        int NoiseTest_NoiseMode = 0;
        int NoiseTest_ShowTip = 0;

        // Glove Noise Test
        boolean bNoiseTest_GloveMode = false;
        int NoiseTest_RawdataMin = 0;
        int Set_Frequency = 0;
        boolean bNoiseThreshold_Choose = false;
        int NoiseTest_Threshold = 0;
        int NoiseTest_MinNgFrame = 0;

        boolean bNoiseTest_TPToolProcess = false;

        // Weak Test
        int WeakShortTest_CG = 0;
        int WeakShortTest_CC = 0;
        int WeakShortTest_CC_Rsen = 0;

        // CAP SHORT TEST
        boolean WeakShortTest_CapShortTest = false;

        // Uniformity Test
        boolean Uniformity_CheckTx = false;
        boolean Uniformity_CheckRx = false;
        boolean Uniformity_CheckMinMax = false;
        int UniformityTest_Tx_Hole = 0;
        int UniformityTest_Rx_Hole = 0;
        int UniformityTest_MinMax_Hole = 0;

        // CM Test
        boolean CMTest_CheckMin = false;
        boolean CMTest_CheckMax = false;
        /**
         * CM holes are float while most thresholds are int. RawdataMarginTest_Max below is float
         * as well, whereas its Min partner is int.
         */
        float CMTest_MinHole = 0.0f;
        float CMTest_MaxHole = 0.0f;

        int RawdataMarginTest_Min = 0;
        float RawdataMarginTest_Max = 0.0f;

        int PanelDifferTest_Min = 0;
        int PanelDifferTest_Max = 0;

        boolean PanelDiffer_UniformityTest_Check_Tx = false;
        boolean PanelDiffer_UniformityTest_Check_Rx = false;
        boolean PanelDiffer_UniformityTest_Check_MinMax = false;
        int PanelDiffer_UniformityTest_Tx_Hole = 0;
        int PanelDiffer_UniformityTest_Rx_Hole = 0;
        int PanelDiffer_UniformityTest_MinMax_Hole = 0;

        boolean SITO_RawdtaUniformityTest_Check_Tx = false;
        boolean SITO_RawdtaUniformityTest_Check_Rx = false;
        int SITO_RawdtaUniformityTest_Rx_Hole = 0;
        int SITO_RawdtaUniformityTest_Tx_Hole = 0;

        boolean bPattern00 = false;
        boolean bPatternFF = false;
        boolean bPattern55 = false;
        boolean bPatternAA = false;
        boolean bPatternBin = false;

        int Lcd_Noise_Max_Frame = 0;
        int Lcd_Noise_Conficient = 0;
        int Lcd_Noise_Mode = 0;
        int Lcd_Noise_MaxNgPoint = 0;
        int Lcd_Noise_FrameNum = 0;
        boolean Lcd_Noise_NoiseThresholdMode = false;
        int Lcd_Noise_NoiseCoefficient = 0;
        int Lcd_Noise_NoiseMax = 0;
        boolean Lcd_Noise_Check_Continue_NG = false;
        int Lcd_Noise_Continue_Coefficient = 0;
        int Lcd_Noise_Continue_NG_Frame = 0;
        int Lcd_Noise_SetFrequency = 0;

        // FPCRawDataTest
        int FPCTest_On_RawdataThreshold = 0;

        // scap-cb 干凈模式
        boolean ScapCBTest_SpecialMode_Off = false;
        /**
         * Unlike the other fields, these two start nonzero, so a configuration that never sets
         * them keeps the values 5 and 3.
         */
        int SCapCbTest_MaxNum_Off = 5;
        int SCapCbTest_ContinuousNum_Off = 3;

        String Wafer_Lot = "";
        boolean Wafer_CheckAll = false;
        int Wafer_id = 0;
        int Wafer_x_min = 0;
        int Wafer_x_max = 0;
        int Wafer_y_min = 0;
        int Wafer_y_max = 0;
    }

    /**
     * Holds only the wafer fields, with the same names, types and initial values as the wafer
     * block of stCfg_FT5X22_BasicThreshold.
     */
    class stCfg_FT5822_BasicThreshold {

        String Wafer_Lot = "";
        boolean Wafer_CheckAll = false;
        int Wafer_id = 0;
        int Wafer_x_min = 0;
        int Wafer_x_max = 0;
        int Wafer_y_min = 0;
        int Wafer_y_max = 0;
    }

    /**
     * Holds only Project_Code, which starts as the empty string.
     */
    class stCfg_FT3C47_BasicThreshold {
        String Project_Code = "";
    }

    /**
     * Same single Project_Code field as the FT3C47 holder, kept as a separate type.
     */
    class stCfg_FT3D47_BasicThreshold {
        String Project_Code = "";
    }

    /**
     * Scalar thresholds for raw data, channel counts, CB including virtual-key limits,
     * short-circuit resistance and LCD noise, all starting at 0 or the empty string.
     */
    class stCfg_FT8006_BasicThreshold {
        stCfg_FT8006_BasicThreshold() {

        }

        int FW_VER_VALUE = 0;
        int Factory_ID_Number = 0;
        String Project_Code = "";

        //Raw Data
        //minimum/maximum
        int RawDataTest_Min = 0;
        int RawDataTest_Max = 0;

        //Channel check
        int ChannelNumTest_ChannelX = 0;
        int ChannelNumTest_ChannelY = 0;
        int ChannelNumTest_KeyNum = 0;

        //CB test
        int CBTest_Min = 0;
        int CBTest_Max = 0;
        int CBTest_Min_Vkey = 0;
        int CBTest_Max_Vkey = 0;

        //Short circuit
        int ShortCircuit_ResMin = 0;

        //LCD Noise test
        int LCD_NoiseTest_FrameNum = 0;
        int LCDNoiseTest_Coefficient = 0;
        int LCDNoiseTest_NoiseMode = 0;
    }

    /**
     * Adds the corner coordinates of four keys (left, top, right, bottom) to the common
     * thresholds. Each coordinate starts at 0 until loaded.
     */
    class stCfg_FT8606_BasicThreshold {
        stCfg_FT8606_BasicThreshold() {

        }

        int FW_VER_VALUE = 0;
        int Factory_ID_Number = 0;
        String Project_Code = "";
        int IC_Version = 0;

        //Raw Data
        //minimum/maximum
        int RawDataTest_Min = 0;
        int RawDataTest_Max = 0;

        //Channel check
        int ChannelNumTest_ChannelX = 0;
        int ChannelNumTest_ChannelY = 0;
        int ChannelNumTest_KeyNum = 0;

        //Reset PIN Test
        int ResetPinTest_RegAddr = 0;

        //Interrupt PIN Test
        int IntPinTest_RegAddr = 0;

        //Noise test
        int NoiseTest_Coefficient = 0;
        int NoiseTest_Frames = 0;
        int NoiseTest_Time = 0;
        int NoiseTest_SampeMode = 0;
        int NoiseTest_NoiseMode = 0;
        int NoiseTest_ShowTip = 0;

        //CB test
        int CBTest_Min = 0;
        int CBTest_Max = 0;

        //Short test
        int ShortTest_Max = 0;
        int ShortTest_K2Value = 0;
        boolean ShortTest_Tip = false;

        //LCD Noise test
        int iLCDNoiseTestFrame = 0;
        int iLCDNoiseTestMax = 0;
        int iLCDNoiseCoefficient = 0;

        //Key Set
        int Set_Key_Num = 0;
        int LimitTime_Key = 0;
        int MAX_NG_Key = 0;
        int Use_Key_Value = 0;

        int Key1_Left = 0;
        int Key1_Top = 0;
        int Key1_Right = 0;
        int Key1_Bottom = 0;

        int Key2_Left = 0;
        int Key2_Top = 0;
        int Key2_Right = 0;
        int Key2_Bottom = 0;

        int Key3_Left = 0;
        int Key3_Top = 0;
        int Key3_Right = 0;
        int Key3_Bottom = 0;

        int Key4_Left = 0;
        int Key4_Top = 0;
        int Key4_Right = 0;
        int Key4_Bottom = 0;
    }

    /**
     * The broadest scalar holder. Besides the common fields it covers oscillator, SNR,
     * differ-uniformity and LPWG raw-data, CB and noise settings. Its check switches are ints
     * rather than booleans.
     */
    class stCfg_FT8607_BasicThreshold {
        stCfg_FT8607_BasicThreshold() {

        }

        int FW_VER_VALUE = 0;
        int Factory_ID_Number = 0;
        String Project_Code = "";
        int IC_Version = 0;

        //Raw Data
        //minimum/maximum
        int RawDataTest_Min = 0;
        int RawDataTest_Max = 0;

        //Channel check
        int ChannelNumTest_ChannelX = 0;
        int ChannelNumTest_ChannelY = 0;
        int ChannelNumTest_KeyNum = 0;

        //Reset PIN Test
        int ResetPinTest_RegAddr = 0;

        //Interrupt PIN Test
        int IntPinTest_RegAddr = 0;

        //Noise test
        int NoiseTest_Coefficient = 0;
        int NoiseTest_Frames = 0;
        int NoiseTest_Time = 0;
        int NoiseTest_SampeMode = 0;
        int NoiseTest_NoiseMode = 0;
        int NoiseTest_ShowTip = 0;

        //CB test
        int CBTest_VA_Check = 0;
        int CBTest_Min = 0;
        int CBTest_Max = 0;

        int CBTest_Min_Vkey = 0;
        int CBTest_Max_Vkey = 0;

        //Short circuit
        int ShortCircuit_ResMin = 0;

        //LCD Noise test
        int LCD_NoiseTest_Frame = 0;
        int LCD_NoiseTest_Max = 0;
        int LCDNoiseCoefficient = 0;

        //OSC60MHZ Test
        int OSC60MHZTest_OSCMin = 0;
        int OSC60MHZTest_OSCMax = 0;

        //OSC TRMTest
        int OSCTRMTest_OSCMin = 0;
        int OSCTRMTest_OSCMax = 0;

        //OSC TRM Test det
        int OSCTRMTest_OSCDetMin = 0;
        int OSCTRMTest_OSCDetMax = 0;

        //SNR Test
        int SNRTest_FrameNum = 0;
        int SNRTest_Min = 0;

        //Differ Test
        int DIFFERTest_Frame_Num = 0;
        int DIFFERTest_Differ_Max = 0;
        int DIFFERTest_Differ_Min = 0;


        //Uniformity Test-Differ
        int DifferUniformityTest_Check_CHX = 0;
        int DifferUniformityTest_Check_CHY = 0;
        int DifferUniformityTest_Check_MinMax = 0;

        int DifferUniformityTest_CHX_Hole = 0;
        int DifferUniformityTest_CHY_Hole = 0;
        int DifferUniformityTest_MinMax_Hole = 0;


        //LPWG RawData
        int LPWG_RawDataTest_Min = 0;
        int LPWG_RawDataTest_Max = 0;

        //LPWG CB Test
        int LPWG_CBTest_VA_Check = 0;
        int LPWG_CBTest_Min = 0;
        int LPWG_CBTest_Max = 0;
        int LPWG_CBTest_VKey_Check = 0;
        int LPWG_CBTest_Min_Vkey = 0;
        int LPWG_CBTest_Max_Vkey = 0;

        //LPWG Noise test
        int LPWG_NoiseTest_Coefficient = 0;
        int LPWG_NoiseTest_Frames = 0;
        int LPWG_NoiseTest_Time = 0;
        int LPWG_NoiseTest_SampeMode = 0;
        int LPWG_NoiseTest_NoiseMode = 0;
        int LPWG_NoiseTest_ShowTip = 0;
        int LPWG_NoiseTest_IsDiffer = 0;
    }

    /**
     * Holds only Project_Code, starting empty.
     */
    class stCfg_FT8716_BasicThreshold {
        String Project_Code = "";
    }

    /**
     * Scalar thresholds including CB and differ uniformity check switches and holes. The check
     * switches are int fields here, while the FT8716U holder uses boolean for the same names.
     */
    class stCfg_FT8736_BasicThreshold {
        stCfg_FT8736_BasicThreshold() {

        }

        int FW_VER_VALUE = 0;
        int Factory_ID_Number = 0;
        String Project_Code = "";
        int IC_Version = 0;
        //Raw Data min/max
        int RawDataTest_Min = 0;
        int RawDataTest_Max = 0;

        //// Channel check
        int ChannelNumTest_ChannelX = 0;
        int ChannelNumTest_ChannelY = 0;
        int ChannelNumTest_KeyNum = 0;

        //// ResetPinTestAddr
        int ResetPinTest_RegAddr = 0;
        //// IntPinTestAddr
        int IntPinTest_RegAddr = 0;
        //// Noise
        int NoiseTest_Coefficient = 0;
        int NoiseTest_Frames = 0;
        int NoiseTest_Time = 0;
        int NoiseTest_SampeMode = 0;
        int NoiseTest_NoiseMode = 0;
        int NoiseTest_ShowTip = 0;
        //// CB
        int CBTest_VA_Check = 0;
        int CBTest_Min = 0;
        int CBTest_Max = 0;
        int CBTest_Min_Vkey = 0;
        int CBTest_Max_Vkey = 0;
        //// short
        int ShortCircuit_ResMin = 0;
        //// OpenTest_CBMin
        int OpenTest_CBMin = 0;

        ////CB-Check
        int CBUniformityTest_Check_CHX = 0;
        int CBUniformityTest_Check_CHY = 0;
        int CBUniformityTest_Check_MinMax = 0;

        int CBUniformityTest_CHX_Hole = 0;
        int CBUniformityTest_CHY_Hole = 0;
        int CBUniformityTest_MinMax_Hole = 0;

        //// Differ
        int DifferUniformityTest_Delta_Vol = 0;

        //// Check
        int DifferUniformityTest_Check_CHX = 0;
        int DifferUniformityTest_Check_CHY = 0;
        int DifferUniformityTest_Check_MinMax = 0;

        int DifferUniformityTest_CHX_Hole = 0;
        int DifferUniformityTest_CHY_Hole = 0;
        int DifferUniformityTest_MinMax_Hole = 0;

        ////Check
        int Differ2UniformityTest_Check_CHX = 0;
        int Differ2UniformityTest_Check_CHY = 0;

        int Differ2UniformityTest_CHX_Hole = 0;
        int Differ2UniformityTest_CHY_Hole = 0;

        int Differ2UniformityTest_Differ_Min = 0;
        int Differ2UniformityTest_Differ_Max = 0;

        //// LCD_NoiseTest
        int LCD_NoiseTest_FrameNum = 0;
        int LCDNoiseTest_Coefficient = 0;
        int LCDNoiseTest_NoiseMode = 0;
    }

    /**
     * These fields have no initializers, so Java defaults apply: ints start at 0 and booleans at
     * false, which matches the explicit zeros of the other holders. Project_Code is the only field
     * given an explicit empty-string start.
     */
    class stCfg_FT8716U_BasicThreshold {

        //Get the current value or compare to the data required for testing
        int FW_VER_VALUE;
        int Factory_ID_Number;
        String Project_Code = "";
        int IC_Version;

        //the parameter of RawData test
        int RawDataTest_Min;
        int RawDataTest_Max;

        //the parameter of Channel check
        int ChannelNumTest_ChannelX;
        int ChannelNumTest_ChannelY;
        int ChannelNumTest_KeyNum;


        //the parameter of CB test
        int CBTest_Min;
        int CBTest_Max;

        /**
         * This boolean switch decides whether the Vkey CB limits below apply. Note that those
         * limits use the Cb spelling (CbTest_Min_Vkey), while other holders spell them CBTest.
         */
        boolean bCBTest_VKey_Check;

        int CbTest_Min_Vkey;
        int CbTest_Max_Vkey;

        //parameter of RawData test for Vkey
        boolean bRawDataTest_VKey_Check;

        int RawDataTest_Min_Vkey;
        int RawDataTest_Max_Vkey;

        //parameter of Open Short test
        int ShortCircuit_ResMin;
        //Abnormal value of K1 in open test
        int OpenTest_K1Threshold;
        //whether check K1 in open test?
        boolean OpenTest_Check_K1;
        //start threshold of K2 in open test
        int OpenTest_K2Threshold;
        //whether check K2 in open test?
        boolean OpenTest_Check_K2;
        //CB min value in open test
        int OpenTest_CBMin;

        //parameter of Key-short test
        int KEYShortTest_CB_Max;
        int KEYShortTest_K1_Value;

        //whether du LCD BUSY Adjust?
        boolean bLcd_Busy_Adjust;
        //the frequency of LCD noise test
        int LCDNoiseTest_Coefficient;
        int LCDNoiseTest_FrameNum;
        int LCDNoiseTest_NoiseMode;
        //coefficient parameter of Noise test
        int NoiseTest_Coefficient;
        //the frame number of noise test
        int NoiseTest_Frames;
        //the test duration of noise test
        int NoiseTest_Time;
        //sampling mode of noise test
        int NoiseTest_SampeMode;
        //noise test moder
        int NoiseTest_NoiseMode;
        //whether show parameter in noise test?
        int NoiseTest_ShowTip;

        //whether check CB in CBUniformity_Testing
        boolean CBUniformityTest_Check_CHX;
        //the differ value in CBUniformity_Testing
        int CBUniformityTest_CHX_Hole;
        //whether check CB in CBUniformity_Testing along Y direction
        boolean CBUniformityTest_Check_CHY;
        //the differ value  in CBUniformity_Testing along Y direction
        int CBUniformityTest_CHY_Hole;
        //min and max value of diff in CBUniformity_Testing
        boolean CBUniformityTest_Check_MinMax;
        //difference between min and max value in CBUniformity_Testing
        int CBUniformityTest_MinMax_Hole;

        //whether check differ in DifferUniformity_Testing
        boolean DifferUniformityTest_Check_CHX;
        //differ value of DifferUniformity_Testing
        int DifferUniformityTest_CHX_Hole;

        //whether check differ in DifferUniformity_Testing
        boolean DifferUniformityTest_Check_CHY;
        //differ value of DifferUniformity_Testing
        int DifferUniformityTest_CHY_Hole;

        //min and max value of diff in DifferUniformity_Testing
        boolean DifferUniformityTest_Check_MinMax;
        //max and min value of differ
        int DifferUniformityTest_MinMax_Hole;

        //min and max value of diff in DifferUniformity_Testing
        boolean Differ2UniformityTest_Check_CHX;
        //differ value of DifferUniformity_Testing
        int Differ2UniformityTest_CHX_Hole;
        //min and max value of diff in DifferUniformity_Testing
        boolean Differ2UniformityTest_Check_CHY;
        //max and min value of differ
        int Differ2UniformityTest_CHY_Hole;
        //Min differenting brightnss value
        int Differ2UniformityTest_Differ_Min;
        //Max differenting brightnss value
        int Differ2UniformityTest_Differ_Max;
    }

}
