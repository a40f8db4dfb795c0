/*
 * Reads the FT8716U test configuration section by section into the run mode, the per-test enable
 * flags, the basic threshold structure and the per-node tables, all held in fields of the
 * FT_Config base. Each Load_ method covers one section. Each calls the inherited GetParamValue
 * with a section name, a key and a value whose type matches the target field, which is what Java
 * uses to pick the overload. Load_SpecialSet passes fields that Load_Basic_Threshold fills, so the
 * basic thresholds must be loaded first for those arguments to carry configured values.
 */
package com.prirorex.tp.test;

public class FT_Config_FT8716U extends FT_Config
{
   /**
    * Allocates 32 flags, all false. Load_TestItem writes only indices 3 to 17, so the others stay
    * false unless other code sets them, and an index of 32 or more throws
    * ArrayIndexOutOfBoundsException.
    */
   public FT_Config_FT8716U() {
       m_bTestItem = new boolean[32];
   }
   /**
    * Run_Mode is given 0 as its int default.
    */
   protected void Load_Config() {
       m_iRun_Mode = GetParamValue("Config","Run_Mode",0);
   }
   /**
    * Each key is bound to a fixed index in m_bTestItem, for example NOISE_TEST lands in index 9.
    * Anything reading the array by index depends on this mapping, and every key here is given
    * false as its default.
    */
   protected void Load_TestItem()
   {
       m_bTestItem[3] = GetParamValue("TestItem", "FACTORY_ID_TEST", false);
       m_bTestItem[4] = GetParamValue("TestItem", "PROJECT_CODE_TEST", false);
       m_bTestItem[5] = GetParamValue("TestItem", "FW_VERSION_TEST", false);
       m_bTestItem[6] = GetParamValue("TestItem", "IC_VERSION_TEST", false);
       m_bTestItem[7] = GetParamValue("TestItem", "RAWDATA_TEST", false);
       m_bTestItem[8] = GetParamValue("TestItem", "CHANNEL_NUM_TEST", false);
       m_bTestItem[9] = GetParamValue("TestItem", "NOISE_TEST", false);
       m_bTestItem[10] = GetParamValue("TestItem", "CB_TEST", false);
       m_bTestItem[11] = GetParamValue("TestItem", "SHORT_CIRCUIT_TEST", false);
       m_bTestItem[12] = GetParamValue("TestItem", "OPEN_TEST", false);
       m_bTestItem[13] = GetParamValue("TestItem", "CB_UNIFORMITY_TEST", false);
       m_bTestItem[14] = GetParamValue("TestItem", "DIFFER_UNIFORMITY_TEST", false);
       m_bTestItem[15] = GetParamValue("TestItem", "DIFFER2_UNIFORMITY_TEST", false);
       m_bTestItem[16] = GetParamValue("TestItem", "LCD_NOISE_TEST", false);
       m_bTestItem[17] = GetParamValue("TestItem", "KEY_SHORT_TEST", false);

   }
   /**
    * Fills the FT8716U basic threshold structure one key at a time. Each call's default must share
    * the field's type, e.g. RawDataTest_Min gets the int 5000 and RawDataTest_Max 11000, because a
    * boolean or String default would select a different overload.
    */
   protected void Load_Basic_Threshold()
   {
       g_stCfg_FT8716U_BasicThreshold.FW_VER_VALUE = GetParamValue("Basic_Threshold", "FW_VER_VALUE",0);
       g_stCfg_FT8716U_BasicThreshold.Factory_ID_Number = GetParamValue("Basic_Threshold", "Factory_ID_Number",0xFF);
       // The Project_Code default is a single space, not an empty string.
       g_stCfg_FT8716U_BasicThreshold.Project_Code = GetParamValue("Basic_Threshold", "Project_Code", " ");
       g_stCfg_FT8716U_BasicThreshold.IC_Version = GetParamValue("Basic_Threshold", "IC_Version", 3);

       g_stCfg_FT8716U_BasicThreshold.RawDataTest_Min = GetParamValue("Basic_Threshold", "RawDataTest_Min", 5000);
       g_stCfg_FT8716U_BasicThreshold.RawDataTest_Max = GetParamValue("Basic_Threshold", "RawDataTest_Max", 11000);
       // Unlike the CB key check below, the raw data key check defaults to true, and its key
       // limits default to the same 5000 to 11000 range as the main raw data limits. The key
       // strings are passed exactly as written, with "VKey" here and "Vkey" in the CB keys.
       g_stCfg_FT8716U_BasicThreshold.bRawDataTest_VKey_Check = GetParamValue("Basic_Threshold", "RawDataTest_VKey_Check", true);
       g_stCfg_FT8716U_BasicThreshold.RawDataTest_Max_Vkey = GetParamValue("Basic_Threshold", "RawDataTest_Max_VKey", 11000);
       g_stCfg_FT8716U_BasicThreshold.RawDataTest_Min_Vkey = GetParamValue("Basic_Threshold", "RawDataTest_Min_VKey", 5000);
       g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_ChannelX = GetParamValue("Basic_Threshold", "ChannelNumTest_ChannelX", 15);
       g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_ChannelY= GetParamValue("Basic_Threshold", "ChannelNumTest_ChannelY", 24);
       g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_KeyNum= GetParamValue("Basic_Threshold", "ChannelNumTest_KeyNum", 0);
       g_stCfg_FT8716U_BasicThreshold.NoiseTest_Coefficient= GetParamValue("Basic_Threshold", "NoiseTest_Coefficient", 50);
       g_stCfg_FT8716U_BasicThreshold.NoiseTest_Frames = GetParamValue("Basic_Threshold", "NoiseTest_Frames", 32);
       g_stCfg_FT8716U_BasicThreshold.NoiseTest_Time = GetParamValue("Basic_Threshold", "NoiseTest_Time", 1);
       g_stCfg_FT8716U_BasicThreshold.NoiseTest_SampeMode = GetParamValue("Basic_Threshold", "NoiseTest_SampeMode", 0);
       g_stCfg_FT8716U_BasicThreshold.NoiseTest_NoiseMode = GetParamValue("Basic_Threshold", "NoiseTest_NoiseMode", 0);
       g_stCfg_FT8716U_BasicThreshold.NoiseTest_ShowTip = GetParamValue("Basic_Threshold", "NoiseTest_ShowTip", 0);


       // CB limits default to a 3 to 100 range, while the key check is off and its limits are 0.
       g_stCfg_FT8716U_BasicThreshold.CBTest_Min = GetParamValue("Basic_Threshold", "CBTest_Min", 3);
       g_stCfg_FT8716U_BasicThreshold.CBTest_Max = GetParamValue("Basic_Threshold", "CBTest_Max", 100);
       g_stCfg_FT8716U_BasicThreshold.bCBTest_VKey_Check = GetParamValue("Basic_Threshold", "CBTest_VKey_Check", false);
       g_stCfg_FT8716U_BasicThreshold.CbTest_Min_Vkey = GetParamValue("Basic_Threshold", "CBTest_Min_Vkey", 0);
       g_stCfg_FT8716U_BasicThreshold.CbTest_Max_Vkey = GetParamValue("Basic_Threshold", "CBTest_Max_Vkey", 0);
       g_stCfg_FT8716U_BasicThreshold.ShortCircuit_ResMin= GetParamValue("Basic_Threshold", "ShortCircuit_ResMin", 1200);
       g_stCfg_FT8716U_BasicThreshold.bLcd_Busy_Adjust  = GetParamValue("Basic_Threshold", "Lcd_Busy_Adjust", false);
       g_stCfg_FT8716U_BasicThreshold.OpenTest_CBMin = GetParamValue("Basic_Threshold", "OpenTest_CBMin", 100);
       // Each uniformity group pairs Check flags that default off with Hole values that default to
       // 0. The CB CHX and CHY hole values are passed on again in Load_SpecialSet.
       g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_Check_CHX = GetParamValue("Basic_Threshold", "CBUniformityTest_Check_CHX", false);
       g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_Check_CHY = GetParamValue("Basic_Threshold", "CBUniformityTest_Check_CHY", false);
       g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_Check_MinMax = GetParamValue("Basic_Threshold", "CBUniformityTest_Check_MinMax", false);
       g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_CHX_Hole = GetParamValue("Basic_Threshold", "CBUniformityTest_CHX_Hole", 0);
       g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_CHY_Hole = GetParamValue("Basic_Threshold", "CBUniformityTest_CHY_Hole", 0);
       g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_MinMax_Hole = GetParamValue("Basic_Threshold", "CBUniformityTest_MinMax_Hole", 0);

       g_stCfg_FT8716U_BasicThreshold.DifferUniformityTest_Check_CHX = GetParamValue("Basic_Threshold", "DifferUniformityTest_Check_CHX", false);
       g_stCfg_FT8716U_BasicThreshold.DifferUniformityTest_Check_CHY = GetParamValue("Basic_Threshold", "DifferUniformityTest_Check_CHY", false);
       g_stCfg_FT8716U_BasicThreshold.DifferUniformityTest_Check_MinMax = GetParamValue("Basic_Threshold", "DifferUniformityTest_Check_MinMax", false);
       g_stCfg_FT8716U_BasicThreshold.DifferUniformityTest_CHX_Hole = GetParamValue("Basic_Threshold", "DifferUniformityTest_CHX_Hole", 0);
       g_stCfg_FT8716U_BasicThreshold.DifferUniformityTest_CHY_Hole = GetParamValue("Basic_Threshold", "DifferUniformityTest_CHY_Hole", 0);
       g_stCfg_FT8716U_BasicThreshold.DifferUniformityTest_MinMax_Hole = GetParamValue("Basic_Threshold", "DifferUniformityTest_MinMax_Hole", 0);

       // The Differ2 group has no MinMax check or hole. It carries Differ_Min and Differ_Max
       // bounds instead, both defaulting to 0.
       g_stCfg_FT8716U_BasicThreshold.Differ2UniformityTest_Check_CHX = GetParamValue("Basic_Threshold", "Differ2UniformityTest_Check_CHX", false);
       g_stCfg_FT8716U_BasicThreshold.Differ2UniformityTest_Check_CHY = GetParamValue("Basic_Threshold", "Differ2UniformityTest_Check_CHY", false);
       g_stCfg_FT8716U_BasicThreshold.Differ2UniformityTest_CHX_Hole = GetParamValue("Basic_Threshold", "Differ2UniformityTest_CHX_Hole", 0);
       g_stCfg_FT8716U_BasicThreshold.Differ2UniformityTest_CHY_Hole = GetParamValue("Basic_Threshold", "Differ2UniformityTest_CHY_Hole", 0);
       g_stCfg_FT8716U_BasicThreshold.Differ2UniformityTest_Differ_Min = GetParamValue("Basic_Threshold", "Differ2UniformityTest_Differ_Min", 0);
       g_stCfg_FT8716U_BasicThreshold.Differ2UniformityTest_Differ_Max = GetParamValue("Basic_Threshold", "Differ2UniformityTest_Differ_Max", 0);

       g_stCfg_FT8716U_BasicThreshold.LCDNoiseTest_FrameNum = GetParamValue("Basic_Threshold", "LCDNoiseTest_FrameNum", 0);
       g_stCfg_FT8716U_BasicThreshold.LCDNoiseTest_Coefficient = GetParamValue("Basic_Threshold", "LCDNoiseTest_Coefficient", 0);
       g_stCfg_FT8716U_BasicThreshold.LCDNoiseTest_NoiseMode = GetParamValue("Basic_Threshold", "LCDNoiseTest_NoiseMode", 0);


       g_stCfg_FT8716U_BasicThreshold.OpenTest_CBMin = GetParamValue("Basic_Threshold", "OpenTest_CBMin", 100);
       // The K1 and K2 open checks default off, with thresholds 30 and 5.
       g_stCfg_FT8716U_BasicThreshold.OpenTest_Check_K1 = GetParamValue("Basic_Threshold", "OpenTest_Check_K1", false);
       g_stCfg_FT8716U_BasicThreshold.OpenTest_K1Threshold = GetParamValue("Basic_Threshold", "OpenTest_K1Threshold", 30);
       g_stCfg_FT8716U_BasicThreshold.OpenTest_Check_K2= GetParamValue("Basic_Threshold", "OpenTest_Check_K2", false);
       g_stCfg_FT8716U_BasicThreshold.OpenTest_K2Threshold = GetParamValue("Basic_Threshold", "OpenTest_K2Threshold", 5);


       // These key strings are spelled KEY_Short_Test_..., unlike the KEYShortTest_ field names,
       // so a search for the configuration key must use the string form.
       g_stCfg_FT8716U_BasicThreshold.KEYShortTest_K1_Value = GetParamValue("Basic_Threshold", "KEY_Short_Test_K1_Value", 0x36);
       g_stCfg_FT8716U_BasicThreshold.KEYShortTest_CB_Max = GetParamValue("Basic_Threshold", "KEY_Short_Test_CB_Max", 250);

   }
   /**
    * Each call names a per-node key, the target table in the incell detail threshold structure, a
    * matching basic value and 40. The basic values are read when the call runs, so calling this
    * before Load_Basic_Threshold passes whatever the fields held before.
    */
   protected void Load_SpecialSet()
   {
       GetParamValue("SpecialSet", "CBUniformityTest_CHX", g_stCfg_Incell_DetailThreshold.CBUniformityTest_CHX_Linearity,g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_CHX_Hole, 40);
       GetParamValue("SpecialSet", "CBUniformityTest_CHY", g_stCfg_Incell_DetailThreshold.CBUniformityTest_CHY_Linearity,g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_CHY_Hole, 40);

       // The raw data and CB tables get the basic max or min as their companion value, while the
       // uniformity tables above get the hole values.
       GetParamValue("SpecialSet", "RawData_Max_Tx", g_stCfg_Incell_DetailThreshold.RawDataTest_Max,g_stCfg_FT8716U_BasicThreshold.RawDataTest_Max, 40);
       GetParamValue("SpecialSet", "RawData_Min_Tx",g_stCfg_Incell_DetailThreshold.RawDataTest_Min,g_stCfg_FT8716U_BasicThreshold.RawDataTest_Min, 40);

       GetParamValue("SpecialSet", "CB_Max_Tx", g_stCfg_Incell_DetailThreshold.CBTest_Max,g_stCfg_FT8716U_BasicThreshold.CBTest_Max, 40);
       GetParamValue("SpecialSet", "CB_Min_Tx", g_stCfg_Incell_DetailThreshold.CBTest_Min,g_stCfg_FT8716U_BasicThreshold.CBTest_Min, 40);

       return;
   }
   /**
    * Both node tables, m_bInvalidNode and m_bInvalidNodeS, are handed to the lookup with true as
    * the last argument, under keys of the same INVALID_NODE section.
    */
   protected void Load_INVALID_NODE()
   {
       GetParamValue("INVALID_NODE","InvalidNode",m_bInvalidNode,true );
       GetParamValue("INVALID_NODE","InvalidNodeS",m_bInvalidNodeS,true );
   }
}
