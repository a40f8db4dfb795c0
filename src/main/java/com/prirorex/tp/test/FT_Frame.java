/*
 * Holds one frame of a test item: a code, name, type and parent item code fixed at construction,
 * plus a result and log text that Init resets.
 */
package com.prirorex.tp.test;

public class FT_Frame {
    public enum FRAME_TYPE {SCAP_PROOF_ON, SCAP_PROOF_OFF, MCAP_FREQ_H, MCAP_FREQ_L, FIR_ON, FIR_OFF,WEAK_SHORT_GC,WEAK_SHORT_CC, CB_MODE1, CB_MODE2,Tx_Hole,Rx_Hole,MinMax_Hole, DEFAULT};
    public int m_iFrameCode = 0;
    public String m_strFrameName = "";
    public int m_iItemCode = 0;
    public FT_Item.RESULT_TYPE m_Result = FT_Item.RESULT_TYPE.None;
    public String m_strLogText = "";
    public FRAME_TYPE m_FrameType;
    public int m_iLine=0;
    public int m_iColumn=0;

    public FT_Frame(int iFrameCode, String strFrameName, FRAME_TYPE frameType, int iItemCode) {
        m_iFrameCode = iFrameCode;
        m_strFrameName = strFrameName;
        m_FrameType = frameType;
        m_iItemCode = iItemCode;
        m_Result = FT_Item.RESULT_TYPE.None;
    }

    /**
     * Code, name, type, item code, line and column survive; only the result and the log text
     * return to their starting values.
     */
    public void Init()
    {
        m_Result = FT_Item.RESULT_TYPE.None;
        m_strLogText = "";
    }
}
