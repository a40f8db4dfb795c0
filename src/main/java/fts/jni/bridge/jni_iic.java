/*
 * Declares the native I2C functions backed by the "native-lib" library, which is loaded when the
 * class is first initialized.
 */
package fts.jni.bridge;

public class jni_iic {
    static {
        System.loadLibrary("native-lib");
    }

    public static native int SetSlaveAddr(int slaveaddr);
    public static native int openDevice(String filepath);
    public static native int closeDevice();
    public static native int IICWrite(char[] writebuf, int writelen);
    public static native int IICRead(char[] writebuf, int writelen, char[] readbuf, int readlen);
}
