/*
 * Wraps the vendor MiSys HAL service for reading and writing files in the persist partition. Each
 * method looks up the service itself and catches failed lookups and calls, turning them into false
 * or null. Writes go through the 2.0 interface into the camera folder; listing and reading use the
 * 1.0 interface on the stability folder.
 */
package com.velrolia.AutoTest;

import android.util.Log;

import java.util.ArrayList;

import vendor.xiaomi.hardware.misys.V1_0.IFileInfo;
import vendor.xiaomi.hardware.misys.V1_0.IFileListResult;
import vendor.xiaomi.hardware.misys.V1_0.IReadResult;
import vendor.xiaomi.hardware.misys.V2_0.IMiSys;

public class MiSysUtils {
    /**
     * Returns true only when the 2.0 write reports 0. Both service versions must be found even
     * though only 2.0 writes. A null data array throws inside the try and so also yields false.
     */
    public static boolean writeFileToPersist(byte[] data, String binName) {
        vendor.xiaomi.hardware.misys.V1_0.IMiSys mIMiSys = null;
        IMiSys mIMiSys2 = null;
        try {
            mIMiSys = vendor.xiaomi.hardware.misys.V1_0.IMiSys.getService(true);
            mIMiSys2 = IMiSys.getService(true);
        } catch (Exception e) {
            e.printStackTrace();
            mIMiSys = null;
            mIMiSys2 = null;
        }
        if (mIMiSys != null && mIMiSys2 != null) {
            try {
                // The HIDL call takes the buffer as a list of boxed Byte values, so each byte is
                // copied across; an empty array writes zero bytes.
                ArrayList<Byte> byteData = new ArrayList<Byte>();
                for (byte b : data) {
                        byteData.add(b);
                }
                Log.e("MiSysUtils", "data.length=" + data.length + "  byteData.size=" + byteData.size() + "bin name=" + binName);
                int writeResult = mIMiSys2.MiSysWriteBuffer("/mnt/vendor/persist/camera/",binName,byteData,byteData.size());
                Log.e("MiSysUtils","writeResult for iMiSys20.MiSysWriteFile: " + writeResult);
                return writeResult == 0;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MiSysUtils",e.toString());
                return false;
            }
        } else {
            return false;
        }
    }
    /**
     * Returns the names in the order the service lists them; null means the service, the call or
     * its list was missing, while an empty folder gives an empty list.
     */
    public static ArrayList<String> getFileListFromPersist() {
        vendor.xiaomi.hardware.misys.V1_0.IMiSys mIMiSys = null;
        try {
            mIMiSys = vendor.xiaomi.hardware.misys.V1_0.IMiSys.getService(true);
        } catch (Exception e) {
            e.printStackTrace();
            mIMiSys = null;
        }
        if (mIMiSys == null)
            return null;
        final String dirName = "/mnt/vendor/persist/stability";
        IFileListResult result = null;
        try {
            result = mIMiSys.DirListFiles(dirName);
        } catch (Exception e) {
            result = null;
        }
        if (result == null)
            return null;
        ArrayList<IFileInfo> files = result.fileList;
        if (files == null)
            return null;
        ArrayList<String> fileList = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++) {
            fileList.add(files.get(i).name);
        }
        return fileList;
    }
    /**
     * Returns the file's content as the String the service reports, or null when the service
     * lookup or the read fails; fileName is passed along with the stability folder path.
     */
    public static String readFileFromPersist(String fileName) {
        vendor.xiaomi.hardware.misys.V1_0.IMiSys mIMiSys = null;
        try {
            mIMiSys = vendor.xiaomi.hardware.misys.V1_0.IMiSys.getService(true);
        } catch (Exception e) {
            e.printStackTrace();
            mIMiSys = null;
        }
        if (mIMiSys == null)
            return null;
        final String dirName = "/mnt/vendor/persist/stability";
        IReadResult result = null;
        try {
            result = mIMiSys.MiSysReadFile(dirName,fileName);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        if (result == null) {
            return null;
        } else {
            return result.data;
        }
    }
}
