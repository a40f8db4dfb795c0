/*
 * Wraps register and bus access to a touch controller through one static FT_Port, shared by every
 * instance and every static helper. openDevice picks the port type from the path and opens it. The
 * static _Read and _Write helpers turn a negative port result into error 5 for reads or 4 for
 * writes, and into 0 otherwise. Instance methods switch the chip between modes through register
 * 0x00, whose bits 4 to 6 hold the current mode. The base channel and data getters return fixed
 * values unless a subclass such as FT_Comm_FT5422 overrides them.
 */
package fts.jni.bridge;

import android.util.Log;

import java.io.InputStream;

public class FT_Comm {
    /**
     * Chunk size for _ReadIIC_Inf. It is static, so SetI2CRWByte on any instance changes it
     * everywhere. It must stay above zero, because _ReadIIC_Inf divides by it whenever iRLen is
     * not smaller.
     */
    public static int m_iI2CRWByte = 0x7e;
    public static FT_Port m_Port = new FT_Port_IIC();
    public enum DATA_TYPE {
        RAWDATA,
        DIFFER,
        NOISE,
        CB,
        TOTAL,
        FORCE_TOUCH,
        DEFAULT
        }

    public static String strMark = "ready for upgrading...";

    public static int fwver = 0x00;
    public static int tpvid = 0;
    public static boolean bstart = true;
    public static int progressmax = 100;
    public static int progressindex = 1;

    public static void setSlaveAddr(int slaveAddr) {
        m_Port.setSlaveAddr(slaveAddr);
    }

    /**
     * Any path containing "proc" anywhere gets a PROC port, and every other path an IIC port. The
     * new port object replaces the shared one, so a slave address set before this call stays with
     * the old object; call setSlaveAddr afterwards.
     */
    public static boolean openDevice(String path) {

        if (path.contains("proc")) {
            m_Port = new FT_Port_PROC();
        } else {
            m_Port = new FT_Port_IIC();
        }

        return m_Port.openDevice(path);
    }

    public static void closeDevice() {
        m_Port.closeDevice();
    }

    public static int setTestFlag(int bTest)
    {
        return m_Port.setESDFlag(bTest);
    }


    /**
     * Only the sign of the port result matters: a negative value becomes 5 and anything else 0, so
     * the byte count is not passed on.
     */
    @Deprecated
    public static int _ReadIIC(char[] pWriteBuffer, int iWLen,
                               char[] pReadBuffer, int iRLen) {

        int iRet = m_Port.readIIC(pWriteBuffer, iWLen, pReadBuffer, iRLen);
        if (iRet < 0) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Splits a long read into m_iI2CRWByte-sized transfers. pReadBuffer must hold at least iRLen
     * chars. A negative port result stops the read with error 5, as in _ReadIIC.
     */
    public static int _ReadIIC_Inf(char[] pWriteBuffer, int iWLen,
                                   char[] pReadBuffer, int iRLen) {
        // pWriteBuffer ===> len = iWLen (read register addr)
        // pReadBuffer ===>  len = iRLen (read back data)
        // m_iI2CRWByte (default: 126)

        if (iRLen < m_iI2CRWByte) {
            if (m_Port.readIIC(pWriteBuffer, iWLen, pReadBuffer, iRLen) < 0) return 5;
        } else {
            // Example with the default size 126 and iRLen 300: len is 2, so two 126-char reads
            // fill offsets 0 and 126, then extralen 48 is read into offset 252. Only the first
            // read sends pWriteBuffer; the later reads pass no write data.
            int len = iRLen / m_iI2CRWByte;
            for (int i = 0; i < len; i++) {
                char byteBuffer[] = new char[m_iI2CRWByte];
                int iRet;
                if (i == 0) {
                    iRet = m_Port.readIIC(pWriteBuffer, iWLen, byteBuffer, m_iI2CRWByte);
                } else {
                    iRet = m_Port.readIIC(null, 0, byteBuffer, m_iI2CRWByte);
                }
                if (iRet < 0) return 5;
                System.arraycopy(byteBuffer, 0, pReadBuffer, i * m_iI2CRWByte, m_iI2CRWByte);
            }
            int extralen = iRLen % m_iI2CRWByte;
            if (extralen > 0) {
                char[] extrabyteBuffer = new char[extralen];
                if (m_Port.readIIC(null, 0, extrabyteBuffer, extralen) < 0) return 5;
                System.arraycopy(extrabyteBuffer, 0, pReadBuffer, len * m_iI2CRWByte, extralen);
            }
        }
        return 0;
    }

    /**
     * pValue needs at least one slot; the char cast keeps the low 16 bits of the port result.
     */
    public static int _ReadReg(int iAddr, char[] pValue) {
        int iRet = m_Port.readReg(iAddr);

        if (iRet < 0) {
            return 5;
        } else {
            pValue[0] = (char) iRet;
        }

        return 0;
    }

    /**
     * Write failures report 4 rather than the read code 5, so callers can tell which direction
     * failed.
     */
    public  static int _WriteReg(int iAddr, int iVal) {
        int iRet = m_Port.writeReg(iAddr, iVal);
        if (iRet < 0) {
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * These instance wrappers return the raw port result, negative on failure, rather than the 0,
     * 4 or 5 codes of the static helpers.
     */
    @Deprecated
    public int readReg(int iAddr) {
        return m_Port.readReg(iAddr);
    }

    @Deprecated
    public int writeReg(int iAddr, int iValue) {
        return m_Port.writeReg(iAddr, iValue);
    }

    @Deprecated
    public int readIIC(char[] pWriteBuffer, int iWLen, char[] pReadBuffer, int iRLen) {
        return m_Port.readIIC(pWriteBuffer, iWLen, pReadBuffer, iRLen);
    }

    @Deprecated
    public int writeIIC(char[] pWritebuffer, int iLen) {
        return m_Port.writeIIC(pWritebuffer, iLen);
    }

    protected void Sleep(int iMilliseconds) {
        FT_ConstData.ft_sleep(iMilliseconds);
    }


    /**
     * Fixed 80 by 80 buffer; any index of 80 or more throws.
     */
    public int[][] m_BaseData = new int[80][80];

    public void clearBaseData() {
        for (int i = 0; i < 80; i++) {
            for (int j = 0; j < 80; j++) {
                m_BaseData[i][j] = 0;
            }
        }
    }

    protected int m_iMCRawDiscard = 20;

    public FT_Comm() {
        clearBaseData();
    }

    protected int m_iKeyNum = 0;

    public int getKeyNum() {
        return m_iKeyNum;
    }

    /**
     * Mode 0 in bits 4 to 6 is work mode. Example: a register value of 0x40 gives mode 4, so 0 is
     * written and read back. The result is 0 if the switch took, 12 if a read fails or the mode
     * stays nonzero, and a negative write result is returned as is.
     */
    public int enterWork() {
        int iRet = 0;
        int iRegAddr = 0x00;
        int iRegVal = 0;
		/* auto enter work mode */
        iRet = m_Port.readReg(iRegAddr);
        if (iRet >= 0) {
            // Shift binds tighter than &, so this is (iRet >> 4) & 0x07.
            if ( (iRet >> 4 & 0x07) == 0 )
            {
                return 0;
            }
            else
            {
                iRet = m_Port.writeReg(iRegAddr, iRegVal );
                if ( iRet < 0 ) return iRet;

                // a failed read-back reports the write result
                int iMode = m_Port.readReg(iRegAddr);
                if ( iMode < 0 ) return iRet;

                if ( (iMode >> 4 & 0x07) != 0 )
                    return 12;
                else
                    return 0;
            }
        } else {
            return 12;
        }
    }


    /**
     * Aims for mode 4 by writing 0x40 to register 0x00. It returns 0 if the chip is already in
     * mode 4 or once a poll sees it. It returns 0xC if the first read fails, or if a poll reads
     * another mode and mode 4 never appears. If all three writes fail, it returns the last
     * negative write result.
     */
    public int enterFactory() {
        int iRet = 0;

        {
            int iRegAddr = 0x00;
            int iRegValue = 0x40;

            iRet = m_Port.readReg(iRegAddr);
            if (iRet >= 0) {
                if ((iRet >> 4 & 0x07) != 0x04) {
                    iRet = 0xc;

                    for (int i = 0; i < 3; i++) {
                        iRet = m_Port.writeReg(iRegAddr, iRegValue);

                        if (iRet >= 0) {
                            // polling continues on the retry counter
                            for (; i < 20; i++) {
                                FT_ConstData.ft_sleep(50);

                                int iMode = m_Port.readReg(iRegAddr);

                                if (iMode >= 0) {
                                    if ((iMode >> 4 & 0x07) == 0x04) {
                                        return 0;
                                    } else
                                        iRet = 0xC;
                                }
                            }
                        }

                        // Pause before the next write try; it also runs once after polling ends.
                        FT_ConstData.ft_sleep(20);
                    }
                } else {
                    iRet = 0;
                }
            } else {

                iRet = 0xC;
            }
        }

        return iRet;
    }

    /**
     * Changes the static chunk size for all instances; n must stay above zero.
     */
    public void SetI2CRWByte(int n){
        Log.i("5422", "i2cRWByte=" + n);
        m_iI2CRWByte = n;
    }

    /**
     * The base version returns 0xFF without reading the chip; FT_Comm_FT5422 overrides it to read
     * register 0x02 after enterFactory.
     */
    public int getTxNum() {
        return 0xFF;
    }

    public int getRxNum() {
        return 0xFF;
    }

    public int GetCiCb(int[][] iCiCb) {
        return 0x0FF;
    }

    public int getRawData(int[][] iRawData) {
        return 0xFF;
    }

    public int getColNum(DATA_TYPE pDataType) {
        return 0xFF;
    }

    /**
     * Returns 0, unlike the 0xFF returned by the other base getters.
     */
    public int getRowNum(DATA_TYPE pDataType) {
        return 0;
    }

    /**
     * Stores the counts directly with no chip access; the FT_Comm_FT5422 versions of getTxNum and
     * getRxNum overwrite them.
     */
    @Deprecated
    public void SetTxRxNum(int iTxNum, int iRxNum) {
        m_iTxNum = iTxNum;
        m_iRxNum = iRxNum;
    }

    @Deprecated
    public void SetKeyNum(int key_Num) {
        m_iKeyNum = key_Num;
    }

    protected int m_iTxNum = 0;
    protected int m_iRxNum = 0;

    public boolean m_bDiff = false;

    private int m_iChannelNum = 0;

    /**
     * Timing and ID fields for subclasses; FT_Comm_FT5422 sets delay_aa, delay_55, delay_ReadID
     * and the three two-char IDs in its constructor.
     */
    protected final int FTS_COMMAND_LENGTH = 6;
    protected int FTS_PACKET_LENGTH = 2;
    protected int delay_aa = 50;
    protected int delay_55 = 30;
    protected int delay_Reset = 2000;
    protected char[] m_RomID = { 0, 0 };
    protected char[] m_PrambootID = { 0, 0 };
    protected char[] m_BootloaderID = { 0, 0 };
    protected int delay_ReadID = 10;
    protected InputStream m_fisPramboot = null;

    public boolean m_bAutoCLB = true;
    public boolean m_bNoMapping = false;
    public boolean m_bComparePram = false;
    public int m_iCompareTimes = 0;
    public String m_FilePath = "";

    public int m_iMcAutoFrame = 0;
    public char m_McAutoData[] = new char[21];

    /**
     * Logs the first three strings that FT_ConstData.getStackTraceInfo returns for e, as
     * first(second:third), followed by strInfo. FT_Comm_FT5422 passes a new Exception created
     * inside the failing method.
     */
    public void ShowLog(Exception e, String strInfo){
        String[] strStackInfo =  FT_ConstData.getStackTraceInfo(e);
        String strTag = "[Prirorex]";
        Log.d(strTag, strStackInfo[0] + "(" + strStackInfo[1] + ":" + strStackInfo[2] + ")" + strInfo);
    }

    /**
     * Always throws in the base class; only a subclass override makes it usable.
     */
    public int WeakShort_GetAdcData(int Type,int[] pData, int iMuxNum) throws Exception
    {
        throw new Exception("ERROR : WeakShort_GetAdcData() : Function Disabled");
    }

}
