package fts.jni.bridge;

/**
 * FT5422 timing and ID settings. The ROM, pramboot and bootloader IDs share first byte 0x54 and
 * differ in the second byte.
 */
public class FT_Comm_FT5422 extends FT_Comm {
    public FT_Comm_FT5422() {
        delay_aa = 2;
        delay_55 = 2;
        delay_ReadID = 10;
        m_RomID[0] = (char) 0x54;
        m_RomID[1] = (char) 0x22;
        m_PrambootID[0] = (char) 0x54;
        m_PrambootID[1] = (char) 0x2b;
        m_BootloaderID[0] = (char) 0x54;
        m_BootloaderID[1] = (char) 0x2c;

    }

    /**
     * Enters factory mode, then reads the TX count from register 0x02. Returns 0 if factory mode
     * cannot be entered. A negative port result is returned unchanged.
     */
    @Deprecated
    @Override
    public int getTxNum() {
        m_iTxNum = 0;
        int iRet = 0;

        iRet = enterFactory();
        if (iRet == 0) {

            iRet = m_Port.readReg(0x02);
            m_iTxNum = iRet;
        } else {
            ShowLog(new Exception(),"EnterFactory failed!");
        }

        return m_iTxNum;
    }

    @Deprecated
    @Override
    public int getRxNum() {
        m_iRxNum = 0;
        int iRet = 0;

        // Same flow as getTxNum, but the RX count comes from register 0x03.
        iRet = enterFactory();
        if (iRet == 0) {
            iRet = m_Port.readReg(0x03);
            m_iRxNum = iRet;
        } else {
            ShowLog(new Exception(),"EnterFactory failed!");
        }

        return m_iRxNum;
    }

    /**
     * A zero flag returns 3 without touching the chip. Otherwise it sets bit 7 of register 0x00 to
     * start a scan, then polls every 4 ms until the chip clears it. The limit is 600 polls, about
     * 2.4 s, and the timeout code is 5. A failed read of the register returns 0xC.
     */
    public int startScan(int iFlag)
    {
        if (iFlag == 0)
            return 3;

        int iReg = 0;
        int iRet = 0;

        iReg = 0x00;
        iRet = m_Port.readReg(iReg);
        if (iRet < 0) {
            return 0xC;
        }

        {
            int iRegLoc = 0x80;
            iRet |= iRegLoc;
            // Uses the instance writeReg, so a failed write returns the raw negative port result.
            int iWriteRet = writeReg(iReg, iRet);
            if (iWriteRet < 0) {
                return iWriteRet;
            }
        }

        //Wait for the scanning to be completed
        int i = 0;
        while (i++ < 600)
        {
            FT_ConstData.ft_sleep(4);
            iRet = m_Port.readReg(iReg);
            if (iRet < 0) {
                return 0xC;
            }

            // Bit 7 clear means the scan is done. This test assumes the register value fits in 8
            // bits.
            if ((iRet >> 7) == 0x00) {
                break;
            }
        }

        if (i >= 600) {
            return 0x5;
        }

        return 0;
    }

}
