/*
 * Reuses the FT8606 path with a different set of chip IDs and 4 keys, and overrides two readers.
 * GetCiCb runs ChipClb, then reads per-node calibration bytes. It sets a node offset in registers
 * 0x18/0x19 and reads behind command 0x6E, one Tx row at a time, then reads the key values.
 * WeakShort_GetAdcData starts an ADC sampling through register 0x0f and waits on register 0x10. It
 * then reads the samples behind command 0x89 in pieces of at most 126 bytes.
 */
package fts.jni.bridge;

import android.util.Log;

public class FT_Comm_FT8716 extends FT_Comm_FT8606 {
    //补：systemClk
    protected char m_iSysCLK = 0x01;		//FT8606：01、FT8716：01

	/*Constructor*/
    public FT_Comm_FT8716()
    {
        m_iKeyNum = 4;//FT8606:6、FT8716:4

        delay_aa = 2;	//2ms
        delay_55 = 2;	//2ms
        delay_ReadID = 10; //10ms

        m_RomID[0] = (char)0x87;
        m_RomID[1] = (char)0x16;

        m_PrambootID[0] = (char)0x87;
        m_PrambootID[1] = (char)0xA6;

        m_BootloaderID[0] = (char)0x87;
        m_BootloaderID[1] = (char)0xB6;
    }

    @Override
    public int GetCiCb(int[][] iData)
    {
        int iRet = 0;
        long start=System.currentTimeMillis();
        char[] wrBuffer = new char[1];
        char[] rdBuffer;

        // Returns early with the error code if calibration or any row read fails. The clbState
        // result itself is not checked, so a calibration timeout does not stop the read.
        iRet = enterFactory();
        if(iRet == 0)
        {
            char[] clbState = new char[1];
            clbState[0] = 0;
            iRet = ChipClb(clbState);
            if(iRet != 0)
                return iRet;

            for(int i = 0; i < m_iTxNum; i++)
            {
                // The node offset of row i is i * m_iRxNum, split into a high byte and a low byte.
                // For example, row 3 with 30 Rx gives offset 90, so 0x18 = 0x00 and 0x19 = 0x5A.
                int iAddress = i * m_iRxNum;
                iRet = FT_Comm._WriteReg(0x18, ((iAddress >> 8) & 0xFF));
                if(iRet == 0)
                    iRet = FT_Comm._WriteReg(0x19, (iAddress & 0xFF));

                // Waits 1 ms between setting the address and reading it.
                FT_ConstData.ft_sleep(1);
                wrBuffer[0] = 0x6E;
                int len = m_iRxNum;
                if(i < m_iTxNum)
                    len = m_iRxNum;
                else
                    len = m_iKeyNum;
                rdBuffer = new char[len];
                if(iRet == 0)
                    iRet = FT_Comm._ReadIIC(wrBuffer, 1, rdBuffer, len);
                if(iRet != 0)
                    return iRet;
                for(int j = 0; j < len; j++)
                {
                    iData[i][j] = rdBuffer[j];
                }

            }

            // Register 0x0B selects the key format: 1 means two big-endian bytes per key, and any
            // other value means one byte per key. Key data starts at offset m_iTxNum * m_iRxNum,
            // and iData must have m_iTxNum + 1 rows.
            int keyCbFormat = readReg(0x0B);
            int addrWr = m_iTxNum * m_iRxNum;
            iRet = FT_Comm._WriteReg(0x18, ((addrWr>> 8) & 0xFF));
            if(iRet == 0)
                iRet = FT_Comm._WriteReg(0x19, (addrWr& 0xFF));
            if(iRet != 0)
                return iRet;
            FT_ConstData.ft_sleep(1);
            wrBuffer[0] = 0x6E;

            if(1 == keyCbFormat)
            {
                int count = m_iKeyNum*2;
                rdBuffer = new char[count];
                iRet = FT_Comm._ReadIIC(wrBuffer, 1, rdBuffer, count);
                for(int j = 0; j < m_iKeyNum; j++)
                {
                    iData[m_iTxNum][j] = ((rdBuffer[j * 2] << 8) + rdBuffer[j * 2 + 1]);
                }
            }
            else
            {
                int count = m_iKeyNum;
                rdBuffer = new char[count];
                iRet = FT_Comm._ReadIIC(wrBuffer, 1, rdBuffer, count);

                for(int j = 0; j < count; j++)
                {
                    iData[m_iTxNum][j] = rdBuffer[j];
                }
            }

        }

        long dif=System.currentTimeMillis()-start;
        Log.e("TAG","time="+dif);
        return iRet;
    }

    @Override
    public int WeakShort_GetAdcData(int frameCount, int[] result, int restype)throws Exception
    {
        // Expects frameCount in bytes and yields frameCount / 2 big-endian 16-bit values in
        // result. value holds at most 12800 bytes.
        int iRet = 0;
        char[] value = new char[12800];
        char[] buffer = new char[126];
        int nread = 126;	//IIC一次通讯最多读此长度数据
        // Number of reads, rounded up. For example, frameCount 300 gives 3 reads of 126, 126 and
        // 48 bytes.
        int times = frameCount / nread;
        if(frameCount % nread > 0)
            times++;

        char[] wrBuffer = new char[2];
        char[] rdBuffer = new char[1];
        wrBuffer[0] = 0x89;

        // Writes 1 to register 0x0f to start sampling, then polls register 0x10 every 50 ms until
        // it reads 0.
        iRet = writeReg(0x0f, 0x01);
        for(int i = 0; i < 50; i++)
        {
            Sleep(50);
            iRet = FT_Comm._ReadReg(0x10, rdBuffer);
            if(iRet == 0 && rdBuffer[0] == 0)
                break;
        }
        if(rdBuffer[0] != 0)
            iRet = 5;	// sampling did not finish in 50 polls
        if(iRet == 0)
        {
            // Only the first read sends command 0x89, into value[0..125]. Later reads have write
            // length 0 and continue the stream.
            iRet = FT_Comm._ReadIIC(wrBuffer, 1, value, nread);
        }

        for(int i = 1;i < times; i++)
        {
            if(iRet == 0)
            {
                if(i == times - 1)
                {
                    // The last piece takes the remainder: 300 - 2 * 126 = 48 bytes, copied at
                    // offset 252.
                    nread = frameCount - i * 126;
                    iRet = FT_Comm._ReadIIC(wrBuffer, 0, buffer, nread);
                }
                else
                {
                    nread = 126;
                    iRet = FT_Comm._ReadIIC(wrBuffer, 0, buffer, nread);
                }
                System.arraycopy(buffer, 0, value, i * 126, nread);
            }
        }
        for(int i = 0; i < frameCount / 2; i++)
        {
            result[i] = (value[2 * i] << 8) + value[2 * i + 1];
        }

        return iRet;
    }
}
