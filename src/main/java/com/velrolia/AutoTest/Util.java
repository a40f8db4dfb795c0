/*
 * Holds the shared constants and static helpers for the test app: broadcast action strings naming
 * each test or diagnostic, a permission string, device name strings, camera property keys, and
 * utility methods. The helpers run commands and collect their output, read text or bytes from
 * files and driver nodes, reach hidden telephony, rotation and user-handle APIs through
 * reflection, and write a global setting. The only state is the public static fields: mHash is one
 * map shared by every caller, and ENABLE_LOG gates the log helper. Many helpers catch exceptions
 * and return a fallback (-1, false, null, an empty string or -10000); readTextFile instead lets
 * IOException reach the caller.
 */
package com.velrolia.AutoTest;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Util {
    // signature permission that the senders of the driving broadcasts (station, MMI helper) hold
    public static String PERMISSION_AUTOTEST = "com.velrolia.AutoTest.permission.AUTOTEST";
    /**
     * Each action string is matched verbatim by whoever sends or registers for it; the fields are
     * not final, so reassigning one changes it for every later user in the process.
     */
    public static String ACTION_EXIT = "action.mi.autotest.TEST_QUIT";
    public static String ACTION_BUGREPORT_START = "miui.intent.action.BUGREPORT_START";
    public static String ACTION_TFCARDSUPPORT = "action.mi.autotest.TEST_TFCARDSUPPORT";
    public static String ACTION_LED = "action.mi.autotest.TEST_LED";
    public static String ACTION_KEY = "action.mi.autotest.TEST_KEY";
    public static String ACTION_EARPIECE_AUDIO = "action.mi.autotest.TEST_EARPIECE_AUDIO";
    public static String ACTION_TOPSPEAKER = "action.mi.autotest.TEST_TOPSPEAKER";
    public static String ACTION_LCD = "action.mi.autotest.TEST_LCD";
    public static String ACTION_CAMERASTAB = "action.mi.autotest.DIAG_CAMERASTAB";
    public static String ACTION_REARSUBCAMERA = "action.mi.autotest.TEST_REARSUBCAMERA";
    public static String ACTION_REARFLASH = "action.mi.autotest.TEST_REARFLASH";
    public static String ACTION_REARCAMERA = "action.mi.autotest.TEST_REARCAMERA";
    public static String ACTION_CAMFUSEID = "action.mi.autotest.DIAG_CAMFUSEID";
    public static String ACTION_CAMERACALFLAG = "action.mi.autotest.TEST_CAMERACALFLAG";
    public static String ACTION_BATCON = "action.mi.autotest.TEST_BATCON";
    public static String ACTION_CHARGER = "action.mi.autotest.TEST_CHARGER";
    public static String ACTION_BATAUTH = "action.mi.autotest.TEST_BATAUTH";
    public static String ACTION_LIGHTSENSOR = "action.mi.autotest.TEST_LIGHTSENSOR";
    public static String ACTION_PROXIMITYSENSOR = "action.mi.autotest.TEST_PROXIMITYSENSOR";
    public static String ACTION_FRONTFLASH = "action.mi.autotest.TEST_FRONTFLASH";
    public static String ACTION_FRONTCAMERA = "action.mi.autotest.TEST_FRONTCAMERA";
    public static String ACTION_TOUCHPANEL = "action.mi.autotest.TEST_TOUCHPANEL";
    public static String ACTION_TOUCHAUTO = "action.mi.autotest.TEST_TOUCHAUTO";
    public static String ACTION_CHARGING = "action.mi.autotest.DIAG_CHARGING";
    public static String ACTION_DEVICEINFO = "action.mi.autotest.TEST_DEVICEINFO";
    public static String ACTION_MAGNETISM = "action.mi.autotest.TEST_MAGNETISM";
    public static String ACTION_TFCARD = "action.mi.autotest.TEST_TFCARD";
    public static String ACTION_NFC = "action.mi.autotest.TEST_NFC";
    public static String ACTION_DIAGSIGNAL = "action.mi.autotest.DIAG_SIGNAL";
    public static String ACTION_TOPMIC_TO_EARPIECE = "action.mi.autotest.TEST_TOPMIC_TO_EARPIECE";
    public static String ACTION_FLASHLIFE = "action.mi.autotest.DIAG_FLASHLIFE";
    public static String ACTION_HEADSET = "action.mi.autotest.TEST_HEADSET";
    public static String ACTION_MAINMIC_TO_EARPIECE = "action.mi.autotest.TEST_MAINMIC_TO_EARPIECE";
    public static String ACTION_FINGERPRINT = "action.mi.autotest.TEST_FINGERPRINT";
    public static String ACTION_ABNORMALREBOOT = "action.mi.autotest.DIAG_STABILITY";
    public static String ACTION_DACA_CAMOTP = "action.mi.autotest.DACA_CAMOTP";
    public static String ACTION_JANK = "action.mi.autotest.DIAG_JANK";
    public static String ACTION_SIMCARD = "action.mi.autotest.TEST_SIMCARD";
    public static String ACTION_TRIGGERLOG = "action.mi.autotest.DIAG_TRIGGERLOG";
    public static String ACTION_DELETE_AUTOTESTFILE = "action.mi.autotest.DELETE_AUTOTESTFILE";
    public static String ACTION_HEADSETBUTTON = "action.mi.autotest.TEST_HEADSETBUTTON";
    public static String ACTION_HEADSETMIC = "action.mi.autotest.TEST_HEADSETMIC";
    public static String ACTION_SPEAKERCALIBRATION = "action.mi.autotest.TEST_LOUDSPEAKERPACALIBRATION";
    public static String ACTION_MIC2 = "action.mi.autotest.TEST_MIC2";
    public static String ACTION_ACCELEROMETER = "action.mi.autotest.TEST_ACCELEROMETER";
    public static String ACTION_BOTTOMSPEAKER = "action.mi.autotest.TEST_BOTTOMSPEAKER";
    public static String ACTION_MIC = "action.mi.autotest.TEST_MIC";
    public static String ACTION_BTMAC = "action.mi.autotest.TEST_BTMAC";
    public static String ACTION_WIFI = "action.mi.autotest.TEST_WIFI";
    public static String ACTION_WLANMAC = "action.mi.autotest.TEST_WLANMAC";
    public static String ACTION_PHONECALL = "action.mi.autotest.TEST_PHONECALL";
    public static String ACTION_BT = "action.mi.autotest.TEST_BT";
    public static String ACTION_GYRO = "action.mi.autotest.TEST_GYRO";
    public static String ACTION_VIBRATION = "action.mi.autotest.TEST_VIBRATION";
    public static String ACTION_ADB_CMD = "com.velrolia.AutoTest.ADB_CMD";

    public static String NODATA = "NODATA";
    public static String TEST_QUIT = "TEST_QUIT";
    /**
     * One process-wide instance seen by every caller; entries stay until removed or the process
     * ends.
     */
    public static HashMap<String, String> mHash = new HashMap<String, String>();

    public static String CM895_NAME = "ulysse";
    public static String L6200_NAME = "ugglite";
    public static String L6210_NAME = "ugg";
    public static String L6600_NAME = "uter";

    /**
     * Clearing ENABLE_LOG silences only log(); the other helpers call Log directly and keep
     * logging.
     */
    public static boolean ENABLE_LOG = true;
    public static String TAG = "Util-AutoTest";

    public static String FUSEID_FRONT = "vendor.camera.sensor.frontMain.fuseID";
    public static String FUSEID_WIDE = "vendor.camera.sensor.rearMain.fuseID";
    public static String FUSEID_ULTRA = "vendor.camera.sensor.rearUltra.fuseID";
    public static String FUSEID_MACRO = "vendor.camera.sensor.rearMacro.fuseID";

    public static void log(String msg) {
        if (true == ENABLE_LOG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Runtime.exec splits the command on whitespace and starts it without a shell, so pipes,
     * redirects and quoting are not interpreted; only stdout is read.
     */
    public static String outPutCommond(String command) {
        Log.d(TAG, "outPutCommond | " + command);
        try {
            Process process = Runtime.getRuntime().exec(command);
            InputStream stdoutStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stdoutStream));
            String line = null;
            String content = "";
            while ((line = reader.readLine()) != null) {
                // Each line is followed by a carriage return, so output lines a and b yield
                // "a\rb\r"; a command that prints nothing yields an empty string, while an
                // IOException yields null.
                content = content + line + '\r';
            }
            stdoutStream.close();
            reader.close();
            // Runs once stdout reaches end of stream; the exit code is never checked.
            process.destroy();
            Log.i(TAG, "result : " + content);
            return content;

        } catch (IOException e) {
            Log.d(TAG, "outPutCommond", e);
            return null;
        }
    }

    /**
     * Builds a TelephonyManager through its no-argument constructor by reflection instead of from
     * a Context, then calls getPhoneType on it; -1 is returned if any reflective step throws.
     */
    public static int getPhoneType() {
        Class c = CompatUtils.getClass("android.telephony.TelephonyManager");
        Constructor con;
        int phoneType = -1;
        try {
            con = c.getDeclaredConstructor();
            con.setAccessible(true);
            Object phoneMgr = con.newInstance();
            Method method = c.getMethod("getPhoneType");
            phoneType = (Integer) method.invoke(phoneMgr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return phoneType;
    }

    /**
     * Uses the same reflective construction, but getDeclaredMethod finds hasIccCard(int) only if
     * TelephonyManager declares it itself; false comes back on any failure as well as for an
     * absent card.
     */
    public static boolean hasIccCard(int slotId) {
        boolean hasIccCard = false;
        try {
            Class c = CompatUtils.getClass("android.telephony.TelephonyManager");
            Constructor con = c.getDeclaredConstructor();
            con.setAccessible(true);
            Object phoneMgr = con.newInstance();
            Method method = c.getDeclaredMethod("hasIccCard", new Class[]{int.class});
            hasIccCard = (Boolean) method.invoke(phoneMgr, slotId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasIccCard;
    }


    /**
     * subId is passed as-is to getSubscriberId(int); null is returned both when reflection fails
     * and when the call itself yields null.
     */
    public static String getSubscriberId(int subId) {
        Class c = CompatUtils.getClass("android.telephony.TelephonyManager");
        Constructor con;
        String subscriberId = null;

        try {
            con = c.getDeclaredConstructor();
            con.setAccessible(true);
            Object phoneMgr = con.newInstance();
            Method method = c.getMethod("getSubscriberId", int.class);
            subscriberId = (String) method.invoke(phoneMgr, subId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscriberId;
    }

    /**
     * Reflective getCurrentPhoneType(int) for the given slot, declared on TelephonyManager; the -1
     * fallback matches getPhoneType.
     */
    public static int getCurrentPhoneType(int slotId) {
        int phoneType = -1;
        try {
            Class c = CompatUtils.getClass("android.telephony.TelephonyManager");
            Constructor con = c.getDeclaredConstructor();
            con.setAccessible(true);
            Object phoneMgr = con.newInstance();
            Method method = c.getDeclaredMethod("getCurrentPhoneType", new Class[]{int.class});
            phoneType = (Integer) method.invoke(phoneMgr, slotId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return phoneType;
    }

    /**
     * max > 0: read the first max bytes; max == 0: read the whole file;
     * max < 0: read the last -max bytes. The ellipsis marks cut-off content.
     */
    public static String readTextFile(File file, int max, String ellipsis)
            throws IOException {
        InputStream input = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(input);
        String result = "";
        try {
            long fileLen = file.length();
            // This branch takes a positive limit, or max 0 when the length is known; a file
            // reporting length 0 with max 0, such as a pseudo-file, goes to the loop branch below.
            if (max > 0 || (fileLen > 0 && max == 0)) {
                // head: the file length is known or a limit was given
                if (fileLen > 0 && (max == 0 || fileLen < max)) {
                    // Clamp to the real length: a 300-byte file with max 1000 gives max 300, so
                    // the spare byte below only fills when the file is longer than the limit.
                    max = (int) fileLen;
                }
                // One spare byte shows truncation: max 100 on a 250-byte file lets one read call
                // fill up to 101 bytes, len 101 > 100, so the result is the first 100 bytes plus
                // the ellipsis.
                byte[] buffer = new byte[max + 1];
                int len = bis.read(buffer);
                if (len > 0) {
                    if (len > max) {
                        if (ellipsis != null) {
                            result = new String(buffer, 0, max) + ellipsis;
                        } else {
                            result = new String(buffer, 0, max);
                        }
                    } else {
                        result = new String(buffer, 0, len);
                    }
                }
            } else if (max == 0) {
                // length unknown: read everything
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                do {
                    len = bis.read(buffer);
                    if (len > 0) {
                        out.write(buffer, 0, len);
                    }
                } while (len == buffer.length);
                // Decodes with the platform default charset, as do the String constructors
                // elsewhere in this method.
                result = out.toString();
            } else {
                // tail: keep the last -max bytes, swapping two buffers
                boolean lastmore = false;
                byte[] last = null;
                byte[] buffer = null;
                while (true) {
                    // buffer is non-null here only from the third pass on, since the first swap
                    // leaves it null; two full blocks have been read by then, so older bytes are
                    // already gone.
                    if (buffer != null) lastmore = true;
                    if (buffer == null) buffer = new byte[-max];

                    int len = bis.read(buffer);
                    if (len == buffer.length) {
                        byte[] temp = last;
                        last = buffer;
                        buffer = temp;
                    } else {
                        // Nothing read at all: result stays the empty string.
                        if (last == null && len <= 0) {
                            break;
                        } else if (last == null) {
                            result = new String(buffer, 0, len);
                            break;
                        } else if (len > 0) {
                            lastmore = true;
                            // Shift last left by len and append the partial read. With max -4 and
                            // bytes 0..9: last ends as [4,5,6,7], the third read puts 8,9 in
                            // buffer, the shift gives [6,7,6,7], and the copy makes [6,7,8,9].
                            System.arraycopy(last, len, last, 0,
                                    last.length - len);
                            System.arraycopy(buffer, 0, last, last.length - len,
                                    len);
                        }
                        if (ellipsis != null && lastmore) {
                            // new String(last) decodes the whole array, which always holds exactly
                            // -max bytes on this path.
                            result = ellipsis + new String(last);
                        } else {
                            result = new String(last);
                        }
                        break;
                    }
                }
            }
        } finally {
            bis.close();
            input.close();
        }
        return result;
    }

    /**
     * Returns null for a null file, a reported length of 0, a failed open or read, or when the
     * single read call returns fewer bytes than file.length() reported.
     */
    public static byte[] loadByteArrayFromFilePath(File file) {
        byte[] byteArray = null;

        if (file != null && file.length() > 0) {
            int byteLength = (int) file.length();
            Log.d(TAG, "loadByteArrayFromFilePath: " + "filePath=" + file.getPath() + ", byte length=" + byteLength);

            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                byteArray = new byte[byteLength];
                int readLength = fileInputStream.read(byteArray);
                Log.d(TAG, "loadByteArrayFromFilePath: " + "readLength=" + readLength + ",length=" + byteLength);
                fileInputStream.close();
                if (readLength != byteLength) {
                    byteArray = null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                byteArray = null;
            }
        }
        return byteArray;
    }

    /**
     * Calls RotationPolicy.setRotationLock(Context, boolean, String) by reflection, passing TAG as
     * the String argument; setAccessible is applied to the Method returned by
     * CompatUtils.getMethod.
     */
    public static void setRotationLock(Context context, boolean flag) {
        Class cl = CompatUtils.getClass("com.android.internal.view.RotationPolicy");
        Method method = CompatUtils.getMethod(cl, "setRotationLock", Context.class, boolean.class, String.class);
        method.setAccessible(true);
        CompatUtils.invoke(cl, null, method, context, flag, TAG);
    }

    public static boolean isRotationLocked(Context context) {
        Class cl = CompatUtils.getClass("com.android.internal.view.RotationPolicy");
        Method method = CompatUtils.getMethod(cl, "isRotationLocked", Context.class);
        method.setAccessible(true);
        // The result is cast to Boolean and unboxed, so a null from the invoke helper would throw
        // NullPointerException here.
        return (Boolean) CompatUtils.invoke(cl, Boolean.FALSE, method, context);
    }

    /**
     * True only when the calling process runs as the user id from getMaintenanceModeId; myUserId
     * is static, so the Class passed as receiver is ignored, and any reflection failure gives
     * false.
     */
    public static boolean isMaintenanceModeEnable() {
        try {
            Class userhandle = Class.forName("android.os.UserHandle");
            Method myuserid = userhandle.getDeclaredMethod("myUserId");
            return ((Integer) myuserid.invoke(userhandle)).intValue() == getMaintenanceModeId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the static MAINTENANCE_MODE_ID from android.os.UserHandle, then from the same field on
     * a UserHandleEx class, and returns -10000 when neither lookup succeeds.
     */
    public static int getMaintenanceModeId() {
        try {
            Class userhandle = Class.forName("android.os.UserHandle");
            Field id = userhandle.getField("MAINTENANCE_MODE_ID");
            return id.getInt(userhandle);
        } catch (Exception e) {
            try {
                Class userhandle = Class.forName("miui.os.UserHandleEx");
                Field id = userhandle.getField("MAINTENANCE_MODE_ID");
                return id.getInt(userhandle);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -10000;
    }

    /**
     * Returns only the first line, without its terminator; an empty string when opening or reading
     * throws, and null when the file is empty, because readLine then reports end of stream.
     */
    public static String readDriverNode(String node) {
        BufferedReader bufReader = null;
        String result = "";
        try {
            File file = new File(node);
            bufReader = new BufferedReader(new FileReader(file));
            result = bufReader.readLine();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static void setMiuiTestMode(Context context, int mode) {
        // Writes mode under the global key auto_test_mode_on; writing Settings.Global requires
        // WRITE_SECURE_SETTINGS, and without it putInt throws SecurityException.
        Settings.Global.putInt(context.getContentResolver(), "auto_test_mode_on", mode);
    }
}
