/*
 * Implements FT_Port by passing each call to the native jni_iic functions. It builds one- or
 * two-byte buffers for register access and returns the native codes unchanged.
 */
package fts.jni.bridge;

public class FT_Port_IIC extends FT_Port {

    @Override
    public int setSlaveAddr(int addr) {
        return jni_iic.SetSlaveAddr(addr);
    }

    @Override
    public boolean openDevice(String filepath) {
        int fd = jni_iic.openDevice(filepath);

        // Opening succeeds when the native call returns a non-negative descriptor.
        return fd >= 0;
    }

    @Override
    public void closeDevice() {
        jni_iic.closeDevice();
    }

    @Override
    public int readReg(int regaddr) {
        // Sends the register address as one byte, then reads one byte back.
        char[] buf0 = new char[1];
        char[] buf1 = new char[1];
        buf0[0] = (char) (regaddr & 0xFF);
        // A negative native result is returned as the failure, else the byte read.
        int Ret = jni_iic.IICRead(buf0, 1, buf1, 1);
        return Ret < 0 ? Ret : buf1[0];
    }

    @Override
    public int writeReg(int regaddr, int regvalue) {
        char[] buf0 = new char[2];

        // Only the low 8 bits of each value are sent; for example, 0x1FC becomes 0xFC.
        buf0[0] = (char) (regaddr & 0xFF);
        buf0[1] = (char) (regvalue & 0xFF);
        return jni_iic.IICWrite(buf0, 2);
    }

    @Override
    public int writeIIC(char[] writebuf, int writelen) {
        return jni_iic.IICWrite(writebuf, writelen);
    }

    @Override
    public int readIIC(char[] writebuf, int writelen, char[] readbuf, int readlen) {
        return jni_iic.IICRead(writebuf, writelen, readbuf, readlen);
    }

    @Override
    public int setESDFlag(int flag) {
        // Takes no action and always reports success (0).
        return 0;
    }
}
