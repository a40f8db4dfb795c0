// Host stand-in for the FT8716U touch controller behind the native library "native-lib"
// (fts.jni.bridge.jni_iic): the chip's registers and data streams as FT_Test_FT8716U reads them.
// Named in robolectric.properties; a test sets the public values before the engine runs (reset() restores them).
package com.velrolia.AutoTest.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "fts.jni.bridge.jni_iic", isInAndroidSdk = false)
public class ShadowJniIic {
    /** Register file; reset() gives an FT8716U (ID 0x87) of 15 Tx x 24 Rx in work mode; 0xFC = 0 keeps the engine's 4 keys. */
    public static int[] reg = new int[256];
    /** Raw data of every node and key (0x6A), in LCD-noise mode (0x06 = 1) the noise instead. */
    public static int rawData, noise;
    /** CB of every node (0x6E), while 0x20 = 2 (open test) openCb; the keys' CB. */
    public static int cb, openCb, keyCb;
    /** Short-circuit ADC of every node (0x89). */
    public static int adc;
    /** Project code (0x81). */
    public static String projectCode;
    /** A transfer that writes this register, or reads from it or on from it, fails with -1 (reset(): -1, none). */
    public static int failAddr;
    private static int streamAddr, streamPos;

    static {
        reset();
    }

    public static void reset() {
        reg = new int[256];
        reg[0x02] = 15;
        reg[0x03] = 24;
        reg[0x13] = 1;
        reg[0xA3] = 0x87;
        reg[0xA8] = 0xFF;
        rawData = 8000;
        noise = 0;
        cb = 50;
        openCb = 150;
        keyCb = 100;
        adc = 2000;
        projectCode = "FT8716U";
        failAddr = -1;
    }

    @Implementation
    protected static int SetSlaveAddr(int slaveaddr) {
        return 0;
    }

    @Implementation
    protected static int openDevice(String filepath) {
        return 3;
    }

    @Implementation
    protected static int closeDevice() {
        return 0;
    }

    /** {reg, value} writes a register; a scan (0x00 bit 7), a calibration (0x04 = 4) and a noise run (0x11) end at once. */
    @Implementation
    protected static int IICWrite(char[] writebuf, int writelen) {
        if (writelen > 0 && (writebuf[0] & 0xFF) == failAddr) {
            return -1;
        }
        if (writelen >= 2) {
            reg[writebuf[0] & 0xFF] = writebuf[1] & 0xFF;
            reg[0x00] &= 0x7F;
            reg[0x11] = 0;
            if (reg[0x04] == 0x04) {
                reg[0x04] = 0x02;
            }
        }
        return 0;
    }

    /** writelen > 0 starts reading at writebuf[0]; writelen 0 goes on where the last read stopped. */
    @Implementation
    protected static int IICRead(char[] writebuf, int writelen, char[] readbuf, int readlen) {
        if (writelen > 0) {
            streamAddr = writebuf[0] & 0xFF;
            streamPos = 0;
        }
        if (streamAddr == failAddr) {
            return -1;
        }
        for (int i = 0; i < readlen; i++, streamPos++) {
            readbuf[i] = (char) byteAt(streamAddr, streamPos);
        }
        return 0;
    }

    private static int byteAt(int addr, int pos) {
        int value;
        switch (addr) {
            case 0x6A:
                value = reg[0x06] == 1 ? noise : rawData;
                return (pos % 2 == 0 ? value >> 8 : value) & 0xFF;
            case 0x89:
                return (pos % 2 == 0 ? adc >> 8 : adc) & 0xFF;
            case 0x6E:
                int node = (reg[0x18] << 8) + reg[0x19] + pos;
                return node >= reg[0x02] * reg[0x03] ? keyCb : reg[0x20] == 2 ? openCb : cb;
            case 0x81:
                return pos < projectCode.length() ? projectCode.charAt(pos) : 0;
            default:
                return reg[(addr + pos) & 0xFF];
        }
    }
}
