/*
 * Drives a touch controller through the inherited register and IIC helpers. The constructor sets
 * the key count, handshake delays and three two-byte chip IDs. The class then overrides key
 * counting, grid sizing, calibration and raw-data reading. A raw-data read runs enterFactory, then
 * startScan, then one ReadRawData_Line per Tx row, plus one extra row for keys. Only row 0 sends a
 * setup write; later rows continue the same read with no write. Result arrays therefore need
 * m_iTxNum + 1 rows.
 */
package fts.jni.bridge;

import android.util.Log;

public class FT_Comm_FT8606 extends FT_Comm_FT5422 {
    //补：systemClk
    protected char m_iSysCLK = 0x01;		//FT8606：01、FT8716：01

	/*Constructor*/
    public FT_Comm_FT8606()
    {
        // Default key count, which getKeyNum replaces when register 0xfc reports a key layout.
        m_iKeyNum = 6;//FT8606:6、FT8716:4

        delay_aa = 2;	//2ms
        delay_55 = 2;	//2ms
        delay_ReadID = 10; //10ms

        m_RomID[0] = (char)0x86;
        m_RomID[1] = (char)0x06;

        m_PrambootID[0] = (char)0x86;
        m_PrambootID[1] = (char)0xA6;

        m_BootloaderID[0] = (char)0x86;
        m_BootloaderID[1] = (char)0xB6;
    }

    @Override
    public int getTxNum()
    {
        return super.getTxNum();
    }

    @Override
    public int getRxNum()
    {
        return super.getRxNum();
    }

    @Override
    public int getKeyNum()
    {

        // Counts the set bits among bits 0-2 of registers 0x1e and 0x1f, but only when register
        // 0xfc reads 1. For example, keyl = 0b101 and keyh = 0b011 give 2 + 2 = 4 keys. On any
        // other outcome the previous m_iKeyNum is returned unchanged.
        int iRet = 0;

        iRet = enterFactory();
        // Waits 20 ms after entering factory mode before reading any registers.
        FT_ConstData.ft_sleep(20);
        if(iRet == 0){
            int val = readReg(0xfc);
            if(1 == val){
                int keyl = readReg(0x1e);
                int keyh = readReg(0x1f);
                int num = 0;
                for (int j = 0; j < 3; j++)
                {
                    if(1 == ((keyl >> j) & 0x01))
                    {
                        num++;
                    }

                    if(1 == ((keyh >> j) & 0x01))
                    {
                        num++;
                    }
                }
                m_iKeyNum = num;
            }
        }
        return m_iKeyNum;
    }

    @Override
    public int getRowNum(DATA_TYPE datatype)
    {
        // The data types that carry a key row add one row when keys exist. For example, 16 Tx rows
        // with 6 keys give 17 rows; DEFAULT stays at 16.
        int iRowNum = m_iTxNum;

        switch(datatype)
        {
            case RAWDATA:
            case DIFFER:
            case NOISE:
            case CB:
                if(m_iKeyNum > 0)
                    iRowNum = m_iTxNum + 1;
                break;
            case DEFAULT:
                iRowNum = m_iTxNum;
                break;
            default:
                break;
        }

        return iRowNum;
    }

    @Override
    public int getColNum(DATA_TYPE datatype)
    {
        // Every data type uses m_iRxNum columns, so the key row has room for up to m_iRxNum key
        // values.
        return m_iRxNum;
    }

    /**
     * Stops at the first nonzero code. Each Tx row reads m_iRxNum * 2 bytes into m_iRxNum values,
     * and the row at index m_iTxNum then reads m_iKeyNum * 2 bytes of key data.
     */
    public int getRawData(int[][] result, int itemCount)
    {
        int iRet = 0;

        iRet = enterFactory();
        if(iRet == 0){
            iRet = startScan(1);
            if(iRet == 0){
                for(int i = 0; iRet == 0 && i < m_iTxNum; i++){
                    iRet = ReadRawData_Line(i, m_iRxNum * 2, result[i]);
                }

                if(iRet == 0)
                    iRet = ReadRawData_Line(m_iTxNum, m_iKeyNum * 2, result[m_iTxNum]);
            }
        }

        return iRet;
    }

    @Override
    public int getRawData(int[][] result)
    {
        return getRawData(result, 0);
    }

    /**
     * Writes 0x04 to register 0x04 to start automatic calibration, then polls that register every
     * 200 ms, up to 50 times (about 10 s), until it reads 2. value[0] becomes 1 on completion and
     * 0 on timeout. A read error breaks out of the loop and returns that error with value[0] left
     * unchanged.
     */
    public int ChipClb(char[] value)
    {
        int iRet = 0;
        int iLoop = 50;
        char[] buffer = new char[1];

        buffer[0] = 0x0;
        iRet = FT_Comm._WriteReg(0x04, 0x04);	//自动clb
        if(iRet == 0)
        {
            while(iLoop-- > 0)
            {
                Sleep(200);
                iRet = FT_Comm._ReadReg(0x04, buffer);//读CLB状态，等待自动CLB结束
                if(iRet == 0)
                {
                    if(buffer[0] == 0x2)
                    {
                        value[0] = 1;
                        break;
                    }
                }
                else
                {
                    break;
                }

            }
            // loop ran out without calibration finishing
            if(iLoop < 0)
            {
                value[0] = 0;
            }
        }

        return iRet;
    }

    /**
     * Channel 0 first writes the two bytes 0x01, 0xAD, then reads Num bytes behind command byte
     * 0x6A. Every other channel reads with write length 0, continuing the same data stream. Num
     * counts bytes, so Num / 2 values are stored.
     */
    protected int ReadRawData_Line(int channel, int Num, int[] Value)
    {
        int iRet = 0;
        long start = System.currentTimeMillis();
        long diff;
        char[] b1 = new char[3];
        char[] tmp = new char[Num];

        boolean first = (channel==0);
        if(first) {
            b1[0] = (char) 0x01;
            b1[1] = (char) 0xAd;
            iRet = writeIIC(b1, 2);
            if (iRet >= 0) {
                b1[0] = (char) 0x6a;
                iRet = FT_Comm._ReadIIC_Inf(b1, 1, tmp, Num);
            }
        }else {
            iRet = FT_Comm._ReadIIC_Inf(b1, 0, tmp, Num);
            if(iRet != 0){
                Log.i("5422", "ReCode = " + iRet);
            }
        }
        if(iRet == 0)
        {
            for(int i = 0; i < (Num >> 1); i++)
            {
                // Each big-endian byte pair is cast to short, so negative readings keep their
                // sign. For example, bytes 0xFF, 0x38 give 0xFF38, which is -200.
                Value[i] = (short)((tmp[2 * i] << 8) + tmp[2 * i + 1]);
            }
        }

        // The elapsed time is used only for the log line.
        diff=System.currentTimeMillis()-start;
        Log.i("5422","Rawdata Block times:"+diff);
        return iRet;
    }
}
