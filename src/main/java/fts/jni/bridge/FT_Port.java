/*
 * Abstract transport to the chip: opens and closes a device path, sets the slave address, reads
 * and writes single registers, performs raw write and write-then-read transfers, and sets an ESD
 * flag.
 */
package fts.jni.bridge;

public abstract class FT_Port {

    public abstract int setSlaveAddr(int addr);

    public abstract boolean openDevice(String filepath);

    public abstract void closeDevice();

    public abstract int readReg(int regaddr);

    public abstract int writeReg(int regaddr, int regvalue);

    public abstract int writeIIC(char[] writebuf, int writelen);

    public abstract int readIIC(char[] writebuf, int writelen, char[] readbuf, int readlen);

    public abstract int setESDFlag(int flag);

}
