/*
 * Runs a factory auto-test screen that takes commands two ways: a worker thread polls ShellExe for
 * command strings and posts them to a main-thread handler, and a broadcast receiver reacts to test
 * actions. Both paths look names up in the test-item table that readFromXml loads into Config. A
 * matching item's activity is started by reflection, and onActivityResult formats its outcome,
 * while many diagnostic actions are answered directly from sysfs nodes, system properties or log
 * files. Each answer is written as text headed by the item name to one result file chosen by
 * maintenance mode, and some are echoed through ShellExe. isSendOver keeps one polled command in
 * flight; onDestroy stops the loop, restores Wi-Fi and deletes the result file.
 */
package com.velrolia.AutoTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Everything here except socketThread runs on the main thread, including every branch of the
 * receiver, so the sleeps in the NFC and signal checks block it.
 */
public class AutoTest extends BaseActivity {
    /**
     * Config section name for the lookups in onCreate, and the log tag used throughout.
     */
    public static String PARAMS_NAME = "AutoTest";
    public static String KEY_GET_MEMORT_UFS = "memoryUfs";
    public static String KEY_UNSUPPORT_ITEMS = "unsupport_items";
    /**
     * Default node for the storage size read in getUfsInfo; onCreate passes it as the default to
     * Config, so a configured value replaces it.
     */
    public static String ufsSizePath = "/sys/block/sda/device/block/sda/size";
    /**
     * Comma-separated item names that must answer NOTAVAILABLE; onCreate may replace this default,
     * register adds an action per name, and the receiver checks the list before any other branch.
     */
    public static String unSupportTest = "unSupportItems";
    /**
     * Read from the Config section in onCreate; for request code 0 it switches which returned
     * fields decide pass or fail.
     */
    public static boolean armrestFeature;

    private WifiManager mWifiManager;
    private InputStream mis = null;
    private OutputStream mos = null;
    private MyReceiver receiver = new MyReceiver();
    private String testmode = "normal";
    /**
     * Parts of the last received action split on dots; index 3 is used as the item name, so
     * actions need at least four dot-separated parts.
     */
    private String broadcastValue[] = new String[5];
    /**
     * Item count from Config; it stays -1 until onCreate, and with -1 the lookup loops in parseCMD
     * and the receiver run zero times.
     */
    int mTestCount = -1;
    /**
     * Loop condition of socketThread; volatile because onDestroy clears it on the main thread
     * while the worker reads it.
     */
    private volatile boolean isSocketRunning = false;
    /**
     * True while no polled command is being handled; the worker fetches only while it is true, and
     * the result paths set it back once they have answered.
     */
    private volatile boolean isSendOver = true;
    /**
     * Wi-Fi state seen in FactorytestInit, restored by FactorytestUnInit.
     */
    private boolean originalWifiState = false;

    private Socket mLocalSocket;
    private ServerSocket mServerSocket;
    AudioManager am;

    /**
     * Runs the delayed secret-code broadcast of the ACTION_ADB_CMD branch.
     */
    private Handler mHandler = new Handler();
    /**
     * Maps a trigger code string to the last-modified time of its log directory, stored when the
     * trigger is sent; checkDiagLogByCode compares the current time with it.
     */
    private HashMap<String, String> fileLastModifyTimeHM = new HashMap<>();

    private final String authentic = "/sys/class/power_supply/bms/authentic";
    private final String chip_ok = "/sys/class/power_supply/bms/chip_ok";
    /**
     * Result file in maintenance mode; WriteResult also grants read and write to all users on it.
     */
    private final String maintenanceMode = "/data/local/maintenance_mode/autotestfile";
    /**
     * Result file used when maintenance mode is off.
     */
    private final String userMode = "sdcard/autotestfile";
    /**
     * Set at the end of onCreate and cleared in onDestroy; the trigger-log and adb-command
     * branches return at once while it is false.
     */
    private boolean isFront = false;
    private NfcAdapter	mNfcAdapter;
    private String[] mNoSupportSmartPA = {Util.L6200_NAME, Util.L6210_NAME, "rosemary", "secret", "maltose"};

    /**
     * Order matters: the item table and the config overrides must be loaded before FactorytestInit
     * registers the receivers, because register reads unSupportTest.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autotest);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Fills Config with the items before anything reads names or the count.
        readFromXml();

        setTestMode();
        unSupportTest = Config.getParamStrDef(PARAMS_NAME, KEY_UNSUPPORT_ITEMS,
                unSupportTest);
        ufsSizePath = Config.getParamStrDef(PARAMS_NAME, KEY_GET_MEMORT_UFS,
                ufsSizePath);
        // Read after readFromXml so it matches the freshly loaded table.
        mTestCount = Config.get_count();
        armrestFeature = Config.getParamBool("Config", "SupportArmrest");

        Util.log("OnCreate TestCount=" + mTestCount);
        FactorytestInit();
        Util.log("testmode" + testmode);
        // listen for test commands unless started in vctools mode
        if (!testmode.equals("vctools")) {
            // Set before the thread starts so its loop condition is already true on the first
            // check.
            isSocketRunning = true;
            Thread kThread = new Thread(new socketThread());
            kThread.start();
        }
        isFront = true;
    }

    /**
     * Reads the launch mode from the starting intent; without extras testmode stays "normal", and
     * a bundle lacking the key yields null.
     */
    private void setTestMode() {
        Bundle bd = this.getIntent().getExtras();
        if (bd != null) {
            testmode = bd.getString("testmode");
        }
    }

    /**
     * Registers the receivers, then forces airplane mode off and Wi-Fi on, remembering whether
     * Wi-Fi was already on so teardown can put it back.
     */
    private void FactorytestInit() {
        Util.log("FactorytestInit --start");
        // must first register
        register();
        Util.log("FactorytestInit --end");
        // disable flight mode
        if (isAirplaneModeOn()) {
            setAirplaneModeOn(false);
        }
        // open wifi
        if (mWifiManager.isWifiEnabled()) {
            originalWifiState = true;
        } else {
            originalWifiState = false;
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Writes the global setting, then broadcasts the change to every user so listeners act on it;
     * FLAG_RECEIVER_REPLACE_PENDING lets a newer broadcast replace one not yet delivered.
     */
    public void setAirplaneModeOn(boolean state) {
        Log.d("AutoTest", "setAirplaneModeOn " + state);
        Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                state ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        intent.putExtra("state", state);
        sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * A missing setting reads as 0, which counts as off.
     */
    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Reverses FactorytestInit: receivers off and Wi-Fi back to the remembered state.
     */
    private void FactorytestUnInit() {
        Util.log("FactorytestUnInit --start");
        unregister();
        mWifiManager.setWifiEnabled(originalWifiState);
        am = (AudioManager) AutoTest.this.getSystemService(Context.AUDIO_SERVICE);
        Util.log("FactorytestUnInit --end");
    }

    /**
     * One unregisterReceiver call removes both filters that register attached to this receiver.
     */
    private void unregister() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Registers one receiver under two filters: the test actions require senders to hold
     * Util.PERMISSION_AUTOTEST, while the second filter takes the log tools' replies without that
     * check.
     */
    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Util.ACTION_DEVICEINFO);
        intentFilter.addAction(Util.ACTION_SIMCARD);
        intentFilter.addAction(Util.ACTION_LCD);
        intentFilter.addAction(Util.ACTION_TOUCHAUTO);
        intentFilter.addAction(Util.ACTION_WLANMAC);
        intentFilter.addAction(Util.ACTION_WIFI);
        intentFilter.addAction(Util.ACTION_BTMAC);
        intentFilter.addAction(Util.ACTION_BT);
        intentFilter.addAction(Util.ACTION_LIGHTSENSOR);
        intentFilter.addAction(Util.ACTION_PROXIMITYSENSOR);
        intentFilter.addAction(Util.ACTION_VIBRATION);
        intentFilter.addAction(Util.ACTION_KEY);
        intentFilter.addAction(Util.ACTION_TOUCHPANEL);
        intentFilter.addAction(Util.ACTION_LED);
        intentFilter.addAction(Util.ACTION_REARCAMERA);
        intentFilter.addAction(Util.ACTION_FRONTCAMERA);
        intentFilter.addAction(Util.ACTION_MIC);
        intentFilter.addAction(Util.ACTION_PHONECALL);
        intentFilter.addAction(Util.ACTION_MIC2);
        intentFilter.addAction(Util.ACTION_ACCELEROMETER);
        intentFilter.addAction(Util.ACTION_MAGNETISM);
        intentFilter.addAction(Util.ACTION_GYRO);
        intentFilter.addAction(Util.ACTION_HEADSET);
        intentFilter.addAction(Util.ACTION_HEADSETBUTTON);
        intentFilter.addAction(Util.ACTION_HEADSETMIC);
        intentFilter.addAction(Util.ACTION_CHARGER);
        intentFilter.addAction(Util.ACTION_TFCARD);
        intentFilter.addAction(Util.ACTION_SPEAKERCALIBRATION);
        intentFilter.addAction(Util.ACTION_TFCARDSUPPORT);
        intentFilter.addAction(Util.ACTION_EXIT);
        intentFilter.addAction(Util.ACTION_REARSUBCAMERA);
        intentFilter.addAction(Util.ACTION_ABNORMALREBOOT);
        intentFilter.addAction(Util.ACTION_FINGERPRINT);
        intentFilter.addAction(Util.ACTION_FLASHLIFE);
        intentFilter.addAction(Util.ACTION_NFC);
        intentFilter.addAction(Util.ACTION_CHARGING);
        intentFilter.addAction(Util.ACTION_CAMERACALFLAG);
        intentFilter.addAction(Util.ACTION_CAMERASTAB);
        intentFilter.addAction(Util.ACTION_DIAGSIGNAL);
        intentFilter.addAction(Util.ACTION_BATAUTH);
        intentFilter.addAction(Util.ACTION_JANK);
        intentFilter.addAction(Util.ACTION_CAMFUSEID);
        intentFilter.addAction(Util.ACTION_DACA_CAMOTP);
        intentFilter.addAction(Util.ACTION_CAMFUSEID);
        intentFilter.addAction(Util.ACTION_TRIGGERLOG);
        intentFilter.addAction(Util.ACTION_ADB_CMD);
        intentFilter.addAction(Util.ACTION_REARFLASH);
        intentFilter.addAction(Util.ACTION_FRONTFLASH);
        intentFilter.addAction(Util.ACTION_BATCON);
        intentFilter.addAction(Util.ACTION_DELETE_AUTOTESTFILE);
        intentFilter.addAction(Util.ACTION_TOPSPEAKER);
        intentFilter.addAction(Util.ACTION_BOTTOMSPEAKER);
        intentFilter.addAction(Util.ACTION_EARPIECE_AUDIO);
        intentFilter.addAction(Util.ACTION_MAINMIC_TO_EARPIECE);
        intentFilter.addAction(Util.ACTION_TOPMIC_TO_EARPIECE);

        // Adds an action for every unsupported item that is not already in the list, so such items
        // still reach the NOTAVAILABLE check in the receiver.
        intentFilter = registerUnSupportedItemsAction(intentFilter);
        registerReceiver(receiver, intentFilter, Util.PERMISSION_AUTOTEST, null, Context.RECEIVER_EXPORTED);
        // the log tools' answers come from other apps, which hold no permission of this app
        IntentFilter logFilter = new IntentFilter(Util.ACTION_BUGREPORT_START);
        logFilter.addAction("com.longcheer.code.back");
        registerReceiver(receiver, logFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Builds "action.mi.autotest." plus each trimmed name; for " X, Y" it adds
     * action.mi.autotest.X and action.mi.autotest.Y, and those split on dots put X or Y at index 3
     * in the receiver. A null or empty list adds nothing.
     */
    private IntentFilter registerUnSupportedItemsAction(IntentFilter intentFilter) {
        if (!TextUtils.isEmpty(unSupportTest)) {
            String items[] = unSupportTest.split(",");
            int length = items.length;
            for (int i = 0; i < length; i++) {
                String action = "action.mi.autotest." + items[i].trim();
                if (!intentFilter.hasAction(action)) {
                    intentFilter.addAction(action);
                    Log.d(PARAMS_NAME, "registerUnSupportedItemsAction: " + action);
                }
            }
        }
        return intentFilter;
    }

    /**
     * Any code other than the two mapped ones, including 0 from a missing extra, falls back to the
     * diag_logs directory.
     */
    private String getPathFromCode(String code) {
        String path;
        if (code.equals("5959")) {
            path = "/sdcard/MIUI/debug_log/common/com.android.bluetooth";
        } else if (code.equals("9434")) {
            path = "/sdcard/MIUI/debug_log/common/wlan_log";
        } else {
            path = "/sdcard/diag_logs";
        }
        return path;
    }

    /**
     * Returns the path's modification time formatted in the device's time zone, or an empty string
     * when the path does not exist; callers only compare these strings for equality.
     */
    private String getLastModifiedTime(String dirPath) {
        String format;
        BasicFileAttributes basicFileAttributes;
        File file = new File(dirPath);
        if (!file.exists()) return "";
        basicFileAttributes = null;
        try {
            basicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Instant instant = basicFileAttributes.lastModifiedTime().toInstant();
        format = DateTimeFormatter.ofPattern("yyyy-MM-dd hh-mm-ss")
                .withZone(ZoneId.systemDefault()).format(instant);
        Log.d(PARAMS_NAME, "isDirChanged: format=" + format + ", dirpath=" + dirPath);
        return format;
    }

    /**
     * Passes when the log directory holds at least one entry and its time differs from the stored
     * one; with nothing stored, get returns null, so any nonempty directory passes.
     */
    private void checkDiagLogByCode(String code) {
        // code: 5959-bt   9434-wifi
        String path = getPathFromCode(code);
        File dir = new File(path);
        String nowTime = getLastModifiedTime(path);
        Log.d(PARAMS_NAME, "checkDiagLogByCode: noTime=" + nowTime);
        // 如果目录下存在文件 并且修改时间变化则成功
        if (dir.exists() && dir.listFiles().length > 0
                && !nowTime.equals(fileLastModifyTimeHM.get(code))) {
            WriteResult("DIAG_TRIGGERLOG\nDIAG_TRIGGERLOG: PASS");
        } else {
            WriteResult("DIAG_TRIGGERLOG\nDIAG_TRIGGERLOG: FAIL");
        }
    }

    /**
     * NOTAVAILABLE only when both battery nodes are missing; otherwise the first line of each,
     * read through cat, must be exactly "1" for PASS. Any exception while reading leaves just the
     * header line in the answer.
     */
    private String isSupportBatauth() {
        File authenticFile = new File(authentic);
        File chip_okFile = new File(chip_ok);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("TEST_BATAUTH\n");
        if (!authenticFile.exists() && !chip_okFile.exists()) {
            stringBuilder.append("TEST_BATAUTH:NOTAVAILABLE\n");
        } else {
            try {
                String authenticOut = outPutCommond("cat " + authentic);
                String chip_okOut = outPutCommond("cat " + chip_ok);
                if (authenticOut.equals("1") && chip_okOut.equals("1")) {
                    stringBuilder.append("TEST_BATAUTH:PASS\n");
                } else {
                    stringBuilder.append("TEST_BATAUTH:FAIL\n");
                }
            } catch (Exception e) {
            }
        }
        return stringBuilder.toString();
    }

    /**
     * A missing or empty perf file answers NONE; otherwise readAndWriteFile copies it and reports
     * PASS or FAIL.
     */
    private void checkJANK() {
        File file = new File("/data/mqsas/xms/perf.txt");
        if (file.exists()) {
            Log.d(PARAMS_NAME, "DIAG_JANK /data/mqsas/xms/perf.txt is exists");
            if (file.length() <= 0) {
                WriteResult("DIAG_JANK\nDIAG_JANK: NONE");
                return;
            }
            readAndWriteFile(file, "perf.txt", "DIAG_JANK");
        } else {
            Log.d(PARAMS_NAME,
                    "checkDiagCameraSTAB /data/mqsas/xms/perf.txt is not exists");
            WriteResult("DIAG_JANK\nDIAG_JANK: NONE");
        }

    }

    /**
     * Two modes chosen by a config flag: with "true", each id from the configured list (default
     * "w,f") is read from persist.vendor.camera.sensor.<id>.fuseID; otherwise four fixed
     * properties named in Util are read. Either way, camera lines come before the verdict.
     */
    private void checkCameraFuseId() {
        Log.d(PARAMS_NAME, "checkCameraFuseId");
        StringBuilder sb = new StringBuilder("DIAG_CAMFUSEID\n");
        String suport = Config.getParamStrDef("AutoTest", "suport_camera_fuseid", "false");
        Log.d(PARAMS_NAME, "suport" + " is " + suport);
        if("true".equals(suport)) {
            String ids = Config.getParamStrDef("AutoTest", "camera_fuseid_list", "w,f");
            Log.d(PARAMS_NAME, "list" + " is " + ids);
            // One empty value, or one containing "none", fails the whole check, but later ids are
            // still listed; for "w,f" with w="ABC" and f="none" the answer lists rearMain: ABC and
            // frontMain: none, then DIAG_CAMFUSEID:FAIL.
            boolean flag = false;
            String []ids2 = ids.split(",");
            for(String id :ids2) {
                Log.d(PARAMS_NAME, "get fuse id is : " + id);
                String fuseid = SystemProperties.get("persist.vendor.camera.sensor." + id + ".fuseID");
                Log.d(PARAMS_NAME, "fuseId : " + fuseid);
                if(TextUtils.isEmpty(fuseid) || fuseid.contains("none")) {
                    flag = true;
                    Log.d(PARAMS_NAME, "flag : " + flag);
                }
                // Ids other than w, f, m, u and d still count toward the verdict but add no line.
                if("w".equals(id)) {
                    sb.append("rearMain: " + fuseid + ";\n");
                }
                if("f".equals(id)) {
                    sb.append("frontMain: " + fuseid + ";\n");
                }
                if("m".equals(id)) {
                    sb.append("rearMacro: " + fuseid + ";\n");
                }
                if("u".equals(id)) {
                    sb.append("rearUltra: " + fuseid + ";\n");
                }
                if("d".equals(id)) {
                    sb.append("rearDepth: " + fuseid+ ";\n");
                }
            }
            if(flag) {
                sb.append("DIAG_CAMFUSEID:FAIL");
                Log.d(PARAMS_NAME, "checkCameraFuseId 1: sBuilder=" + sb);
                WriteResult(sb.toString());
            } else {
                sb.append("DIAG_CAMFUSEID:PASS");
                Log.d(PARAMS_NAME, "checkCameraFuseId 1: sBuilder=" + sb);
                WriteResult(sb.toString());
            }
        } else {
            // In the fixed mode only an empty value fails; "none" is not checked.
            String valueWide = SystemProperties.get(Util.FUSEID_WIDE);
            String valueUltra = SystemProperties.get(Util.FUSEID_ULTRA);
            String valueMacro = SystemProperties.get(Util.FUSEID_MACRO);
            String valueFront = SystemProperties.get(Util.FUSEID_FRONT);
            sb.append("rearMain: " + valueWide + ";\n");
            sb.append("rearUltra: " + valueUltra + ";\n");
            sb.append("rearMacro: " + valueMacro + ";\n");
            sb.append("frontMain: " + valueFront + ";\n");
            if (TextUtils.isEmpty(valueWide) || TextUtils.isEmpty(valueUltra)
                || TextUtils.isEmpty(valueMacro) || TextUtils.isEmpty(valueFront)) {
                Log.d(PARAMS_NAME, "checkCameraFuseId: sBuilder=" + sb);
                sb.append("DIAG_CAMFUSEID:FAIL");
            } else {
                sb.append("DIAG_CAMFUSEID:PASS");
            }
            WriteResult(sb.toString());
        }
    }

    /**
     * Copies the first .bin file found in the CAMOTP directory to persist through MiSysUtils and
     * returns after that file whatever the outcome. A missing directory or an empty one answers
     * NONE; if it holds files but none end in .bin, nothing is written.
     */
    private void checkCamOtp() {
        Log.d(PARAMS_NAME, "checkCamOtp");
        File filePath = new File("/sdcard/CAMOTP");
        if (filePath.exists() && filePath.isDirectory()) {
            File[] files = filePath.listFiles();
            if (files.length > 0) {
                for (File file : files) {
                    Log.d(PARAMS_NAME, "checkCamOtp: file name=" + file.getName());
                    if (file.getName().endsWith(".bin")) {
                        byte[] data = Util.loadByteArrayFromFilePath(file);
                        if (data == null || data.length==0) {
                            WriteResult("DACA_CAMOTP\nDACA_CAMOTP:NONE\n");
                            return;
                        }
                        boolean result = MiSysUtils.writeFileToPersist(data, file.getName());
                        if (result) {
                            WriteResult("DACA_CAMOTP\nDACA_CAMOTP:PASS\n");
                            // File.delete removes a directory only when it is empty, so with other
                            // files left the directory stays and the failure is only logged.
                            boolean delete = filePath.delete();
                            if (!delete)
                                Log.d(PARAMS_NAME, "checkCamOtp: delete dir fail");
                        } else {
                            WriteResult("DACA_CAMOTP\nDACA_CAMOTP:FAIL\n");
                        }
                        return;
                    }
                }
            } else {
                Log.d(PARAMS_NAME, "checkCamOtp: no file!");
                WriteResult("DACA_CAMOTP\nDACA_CAMOTP:NONE\n");
            }
        } else {
            Log.d(PARAMS_NAME, "checkCamOtp: no exist or not dir");
            WriteResult("DACA_CAMOTP\nDACA_CAMOTP:NONE\n");
        }
    }

    /**
     * With no adapter the device has no NFC; otherwise the method asks for NFC to be enabled and
     * reports whether it is on after the wait.
     */
    private boolean isSupportNFC() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this.getBaseContext());
        Log.d("lps","isSupportNFC: mNfcAdapter>>" + mNfcAdapter);
        if (mNfcAdapter == null) {
            return false;
        } else {// 判断NFC是否打开
            openNFCService();
            try {
                // give NFC time to turn on before checking whether it is enabled
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return mNfcAdapter.isEnabled();
        }
    }

    /**
     * Does nothing until isSupportNFC has stored an adapter; enable() returning true means the
     * request was accepted.
     */
    private void openNFCService() {
        if (mNfcAdapter != null) {
            if (!mNfcAdapter.isEnabled()) {
                if (mNfcAdapter.enable()) {
                    Log.d(PARAMS_NAME, "Nfc service set on.");
                }else {
                    Log.d(PARAMS_NAME, "Nfc service set on Fail.");
                }
            } else {
                Log.d(PARAMS_NAME, "Nfc service is on");
            }
        }
    }

    /**
     * Leaves NFC off after the NFC test, whether or not it was on before.
     */
    private void closeNFCService() {
        if (mNfcAdapter != null) {
            if (mNfcAdapter.isEnabled()) {
                if (mNfcAdapter.disable()) {
                    Log.d(PARAMS_NAME, "Nfc service set off.");
                }else {
                    Log.d(PARAMS_NAME, "Nfc service set off Fail.");
                }

            } else {
                Log.d(PARAMS_NAME, "Nfc service is off");
            }
        }
    }
    /**
     * Reads the manufacturer id node of mmcblk0 and maps it through the table below; lookup uses
     * the lowercased output, so "0x00009D" matches "0x00009d". An id not in the table is returned
     * as read, a null read gives the empty string.
     */
    private String getVendorName() {
        //Vendor ID     Manufacture
        //0x70	         KINGSTON
        //0x15	         SAMSUNG
        //0x90	         HYNIX
        //0x11	         TOSHIBA
        //0x13	         MICRON
        //0x2	         SANDISK
        //0x45	         SANDIX
        //0x9d	         YMTC
        //0xFE           Un-MICRON
        //0xd6           HOSINGLOBAL
        //0x9b           YMTC
        HashMap<String, String> vendor = new HashMap<String, String>();
        // Keys are zero-padded as the node prints them; two spellings of one id map to the same
        // name.
        vendor.put("0x00002", "SANDISK");
        vendor.put("0x000002", "SANDISK");
        vendor.put("0x000011", "TOSHIBA");
        vendor.put("0x000013", "MICRON");
        vendor.put("0x000015", "SAMSUNG");
        vendor.put("0x000070", "KINGSTON");
        vendor.put("0x000090", "HYNIX");
        vendor.put("0x000045", "SANDIX");
        vendor.put("0x00009d", "YMTC");
        vendor.put("0x0000fe", "UN-MICRON");
        vendor.put("0x0000d6", "HOSINGLOBAL");
        vendor.put("0x00009b", "YMTC");

        String vendorName = "";

        try {
           String vendorId = outPutCommond("cat /sys/block/mmcblk0/device/manfid");
           Log.d(PARAMS_NAME,  "getVendorName: vendorId>>" + vendorId);
           if (vendorId != null) {
             vendorName = vendor.getOrDefault(vendorId.toLowerCase(), vendorId);
           }
        } catch (IOException ie) {
          ie.printStackTrace();
        }

        return vendorName;
    }

    /**
     * Reads the health, date, firmware and size nodes of mmcblk0 through cat, then lays out the
     * report; three device codes show the single life_time value, the rest join the type-A and
     * type-B estimates with a space.
     */
    private String getBlockInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String lifetimea = outPutCommond("cat /sys/block/mmcblk0/device/life_time_est_typ_a");
            String lifetimeb = outPutCommond("cat /sys/block/mmcblk0/device/life_time_est_typ_b");
            String life_timeus = outPutCommond("cat /sys/block/mmcblk0/device/life_time");
            String date = outPutCommond("cat /sys/block/mmcblk0/device/date");
            String fwrevout = outPutCommond("cat /sys/block/mmcblk0/device/fwrev");
            String sizeout = outPutCommond("cat /sys/block/mmcblk0/device/block/mmcblk0/size");
            String vendorName = getVendorName();
            String code = Build.DEVICE;
            if ("lake".equals(code) || "pond".equals(code) || "konghou".equals(code)) {
                stringBuilder.append("DIAG_FLASHLIFE");
                stringBuilder.append("\n");
                stringBuilder.append("Flash Life:");
                stringBuilder.append(life_timeus);
                stringBuilder.append("\n");
                stringBuilder.append("Manufacture Date:");
                stringBuilder.append(date);
                stringBuilder.append("\n");
                stringBuilder.append("Flash Size:");
                stringBuilder.append(sizeout);
                stringBuilder.append("\n");
                stringBuilder.append("Firmware Version:");
                stringBuilder.append(fwrevout);
                stringBuilder.append("\n");
                stringBuilder.append("Vendor Name:");
                stringBuilder.append(vendorName);
                stringBuilder.append("\n");
            } else {
                stringBuilder.append("DIAG_FLASHLIFE");
                stringBuilder.append("\n");
                stringBuilder.append("Flash Life:");
                stringBuilder.append(lifetimea);
                stringBuilder.append(" ");
                stringBuilder.append(lifetimeb);
                stringBuilder.append("\n");
                stringBuilder.append("Manufacture Date:");
                stringBuilder.append(date);
                stringBuilder.append("\n");
                stringBuilder.append("Flash Size:");
                stringBuilder.append(sizeout);
                stringBuilder.append("\n");
                stringBuilder.append("Firmware Version:");
                stringBuilder.append(fwrevout);
                stringBuilder.append("\n");
                stringBuilder.append("Vendor Name:");
                stringBuilder.append(vendorName);
                stringBuilder.append("\n");
            }
            // The verdict does not depend on which layout ran: PASS needs date, firmware, size and
            // a vendor other than "unknown", plus either both type estimates or the life_time
            // value. A device with only life_time still passes through the inner check.
            if (lifetimea == null || lifetimeb == null || date == null
                    || fwrevout == null || sizeout == null || vendorName.equals("unknown")) {
                if (life_timeus == null || date == null || fwrevout == null || sizeout == null
                        || vendorName.equals("unknown")) {
                    stringBuilder.append("DIAG_FLASHLIFE:FAIL");
                } else {
                    stringBuilder.append("DIAG_FLASHLIFE:PASS");
                }
            } else {
                stringBuilder.append("DIAG_FLASHLIFE:PASS");
            }
        } catch (Exception e) {

        }
        return stringBuilder.toString();
    }

    /**
     * Runtime.exec runs the command without a shell, so pipes and redirection do not work; only
     * the first line of standard output is returned, null when there is none, and the process is
     * destroyed right after.
     */
    public String outPutCommond(String command) throws IOException {
        String line = null;
        Process process = Runtime.getRuntime().exec(command);
        InputStream stdoutStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(stdoutStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        line = bufferedReader.readLine();
        stdoutStream.close();
        bufferedReader.close();
        process.destroy();
        return line;
    }
    /**
     * Returns the text after the first "=" on the first output line containing tag; "key=value"
     * gives "value", and text after a second "=" is dropped. With no matching line the loop leaves
     * line null; a matching line without "=" throws inside, and the whole line comes back.
     */
    private static String outPutCommond(String command,String tag) throws IOException {
        String line = null;
        try {
                Process process = Runtime.getRuntime().exec(command);
                InputStream stdoutStream = process.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(stdoutStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                while((line = bufferedReader.readLine()) != null){
                    Log.d("shellcmd-acce","--------"+line);
                    if(line.contains(tag)){
                        line = line.split("=")[1];
                        return line;
                    }
                }
                if(process.waitFor() == 0){
                    Log.d("shellcmd-acce","command success");
                }else{
                    Log.d("shellcmd-acce","command failed");
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * Returns the first line of the sda vendor node as printed, with no id table; the empty string
     * is kept if cat cannot run.
     */
    private String getVendorNameForUfs() {
        String vendorName = "";
        try {
            String vendorNameKey = "cat /sys/class/block/sda/device/vendor";
            vendorName = outPutCommond(vendorNameKey);
            Log.d(PARAMS_NAME,  "getVendorName: vendorName>>" + vendorName);
          } catch (IOException ie) {
            ie.printStackTrace();
          }
        return vendorName;
    }

    /**
     * Same report layout as getBlockInfo, from UFS sources: the size from ufsSizePath, life
     * estimates and manufacture date picked by tag from the health and device descriptor dumps,
     * and firmware and vendor from the sda device. Any null field or a vendor of "unknown" fails;
     * an exception returns whatever had been appended.
     */
    private String getUfsInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String sizeout = Util.readDriverNode(ufsSizePath);
            String lifetimea = outPutCommond(
                    "cat /sys/class/mi_memory/mi_memory_device/ufshcd0/dump_health_desc",
                    "bDeviceLifeTimeEstA");
            String lifetimeb = outPutCommond(
                    "cat /sys/class/mi_memory/mi_memory_device/ufshcd0/dump_health_desc",
                    "bDeviceLifeTimeEstB");
            String date = outPutCommond(
                    "cat /sys/class/mi_memory/mi_memory_device/ufshcd0/dump_device_desc",
                    "wManufactureDate");
            String fwrevout = outPutCommond("cat /sys/class/block/sda/device/rev");
            String vendorName = getVendorNameForUfs();

            stringBuilder.append("DIAG_FLASHLIFE");
            stringBuilder.append("\n");
            stringBuilder.append("Flash Life:");
            stringBuilder.append(lifetimea);
            stringBuilder.append(" ");
            stringBuilder.append(lifetimeb);
            stringBuilder.append("\n");
            stringBuilder.append("Manufacture Date:");
            stringBuilder.append(date);
            stringBuilder.append("\n");
            stringBuilder.append("Flash Size:");
            stringBuilder.append(sizeout);
            stringBuilder.append("\n");
            stringBuilder.append("Firmware Version:");
            stringBuilder.append(fwrevout);
            stringBuilder.append("\n");
            stringBuilder.append("Vendor Name:");
            stringBuilder.append(vendorName);
            stringBuilder.append("\n");
            if (lifetimea == null || lifetimeb == null || date == null
                    || fwrevout == null || sizeout == null || vendorName.equals("unknown")) {
                stringBuilder.append("DIAG_FLASHLIFE:FAIL");
            } else {
                stringBuilder.append("DIAG_FLASHLIFE:PASS");
            }
        } catch (Exception e) {
        }
        Log.d(PARAMS_NAME, "getVendorName: UfsInfo >> " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * @description: This function is used to read testitem xml
     */
    public int readFromXml() {
        // Each testitem element is stored at the next index from 0, passing attribute 1 then
        // attribute 0, read by position, not by name. The element order therefore fixes the
        // request codes that onActivityResult tests (0, 1, 2, 5 and so on); the count is only
        // logged.
        int i = 0;
        XmlResourceParser mXmlParser = AutoTest.this.getResources().getXml(R.xml.testitems);
        // Clearing first makes indices start again at 0.
        Config.Clear_testitem();
        try {
            while (mXmlParser.getEventType() != mXmlParser.END_DOCUMENT) {
                if (mXmlParser.getEventType() == mXmlParser.START_TAG) {
                    if (mXmlParser.getName().equals("testitem")) {
                        Config.Set_item(i, mXmlParser.getAttributeValue(1), mXmlParser.getAttributeValue(0));
                        i++;
                    }
                } else if (mXmlParser.getEventType() == mXmlParser.END_TAG) {

                } else if (mXmlParser.getEventType() == mXmlParser.TEXT) {

                }
                mXmlParser.next();
            }
            Log.d(PARAMS_NAME, "read from xml item count = " + i);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * Sends the text as "Printf:" plus the message through ShellExe; null messages are dropped and
     * I/O errors are only logged.
     */
    public void feedbackToSocket(OutputStream ostream, String msg) {
        Log.d(PARAMS_NAME, "feedbackToSocket " + msg);
        if (msg == null)
            return;
        try {
            Log.d(PARAMS_NAME, "feedbackToSocket begin command");
            ShellExe.execCommand("Printf:" + msg);
            Log.d(PARAMS_NAME, "feedbackToSocket end command");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits at the first space into a name and a parameter; "TEST_X 3" gives TEST_X and 3, and
     * the parameter is only logged. A name containing TEST is looked up in the item table, with
     * the last match winning; TEST_QUIT is reached only if it is not also an item name.
     */
    public void parseCMD(String cmd) {
        if (cmd == null) {
            Util.log("parseCMD fail,bcz str is null");
        }
        if (cmd.length() > 40) {
            Util.log("parseCMD fail,bcz str len " + cmd.length() + "is too long,MAX LEN =40");
        }
        String parm = null;
        Util.log("parseCMD current cmd is: " + cmd);
        if (cmd.indexOf(" ") != -1) {
            parm = cmd.substring(cmd.indexOf(" ") + 1);
            cmd = cmd.substring(0, cmd.indexOf(" "));
        }
        Util.log("parseCMD parm is:" + parm);
        if (cmd.contains("TEST")) {
            int requestcode = -1;
            for (int i = 0; i < mTestCount; i++) {
                if (cmd.equals(Config.get_item_name(i))) {
                    requestcode = i;
                }
            }
            // A launched item leaves isSendOver false, so polling pauses until onActivityResult
            // reports the result and reopens it.
            if (requestcode != -1) {
                if (requestcode < mTestCount)
                    testItems(requestcode);
                else {
                    feedbackToSocket(mos, "The CMD is Error!");
                    isSendOver = true;
                }
            } else if (cmd.equals(Util.TEST_QUIT)) {
                try {
                    ShellExe.execCommand("Exit");
                } catch (Exception e) {
                }
                // Finishing leads to onDestroy, which stops the poll loop and deletes the result
                // file.
                AutoTest.this.finish();
            } else {
                feedbackToSocket(mos, "The CMD is Error!");
                isSendOver = true;
            }
        } else {
            // Errors reopen the poll gate at once, since nothing else will.
            isSendOver = true;
            feedbackToSocket(mos, "The CMD is Error!");
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * parseCMD, which starts activities, runs on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            parseCMD((String) msg.obj);
        }
    };

    /**
     * Polls while isSocketRunning holds: each fetch runs "Start" and reads ShellExe's output, and
     * null or "ERROR" means no command yet, retried after 200 ms. A real command goes to handler
     * and isSendOver is cleared, so the loop spins without fetching until a result path sets it
     * back. An IOException ends the thread.
     */
    class socketThread implements Runnable {

        @Override
        public void run() {
            try {
                while (isSocketRunning) {
                    if (isSendOver) {
                        ShellExe.execCommand("Start");
                        String msg = ShellExe.getOutput();
                        if (msg == null || msg.equals("ERROR")) {
                            try {
                                Util.log(" socket wait 200ms ");
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Util.log(" socket accepted again");
                            continue;
                        }
                        Message m = Message.obtain(handler, 1);
                        m.obj = msg;
                        handler.sendMessage(m);
                        isSendOver = false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the result file, picked by maintenance mode at call time, so each result replaces
     * the one before. Returns false after any exception.
     */
    private boolean WriteResult(String result) {
        try {
            boolean isMaintenance = Util.isMaintenanceModeEnable();
            Util.log("WriteResult isMaintenance =" + isMaintenance);
            File f;
            if (isMaintenance) {
                f = new File(maintenanceMode);
            } else {
                f = new File(userMode);
            }
            Util.log("WriteResult start!");
            if (!f.exists())
                f.createNewFile();
            FileOutputStream ops = new FileOutputStream(f);
            ops.write(result.getBytes());
            if (isMaintenance) {
                // Passing false for ownerOnly grants the permission to every user, not just this
                // app.
                f.setReadable(true, false);
                f.setWritable(true, false);
            }
            ops.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the result file for the current mode; a missing file counts as success.
     */
    private boolean deleteResult() {

        boolean isMaintenance = Util.isMaintenanceModeEnable();
        Util.log("deleteResult isMaintenance =" + isMaintenance);
        File f;
        if (isMaintenance) {
            f = new File(maintenanceMode);
        } else {
            f = new File(userMode);
        }
        Util.log("deleteResult start");
        if (f.exists()) {
            return f.delete();
        } else {
            return true;
        }
    }

    /**
     * Loads the class named by the item under com.velrolia.AutoTest and starts it with testmode
     * "vctools"; the item index is the request code, which onActivityResult uses to pick the
     * formatting. An unknown class name is only logged.
     */
    private void testItems(int requestcode) {
        try {
            Util.log("here test again than classname is:"
                    + Config.get_item_classname(requestcode)
                    + "   requestcode = " + requestcode);
            Log.d(PARAMS_NAME,
                    "testItems itemclass:" + Config.get_item_classname(requestcode));
            Class itemclass = Class
                    .forName("com.velrolia.AutoTest."
                            + Config.get_item_classname(requestcode));
            Log.d(PARAMS_NAME, "testItems itemclass:" + itemclass.getName());
            Intent intent = new Intent(AutoTest.this, itemclass);
            intent.putExtra("testmode", "vctools");
            startActivityForResult(intent, requestcode);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches actions in a fixed order: unsupported items answer NOTAVAILABLE first, then a set
     * of actions handled directly, and any other action whose fourth part names an item starts
     * that item.
     */
    public class MyReceiver extends BroadcastReceiver {
        /**
         * Index matched by the fallback branch; -1 means none has been matched yet.
         */
        private int testNumber = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(PARAMS_NAME, "onreceiver:" + intent.getAction());
            try {
                // "action.mi.autotest.X" gives four parts with X at index 3; an action with fewer
                // parts throws here, is logged, and the previous parts stay in place.
                broadcastValue = intent.getAction().split("\\.");
                Log.d(PARAMS_NAME,
                        "broadcastValue:" + broadcastValue[0] + ","
                                + broadcastValue[3]);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Whitespace is removed from the list before matching, so "A, B" still matches B;
            // because this runs first it overrides any built-in handling for a listed item.
            if (Arrays.asList(unSupportTest.replaceAll("\\s", "").split(",")).contains(broadcastValue[3].trim())) {
                WriteResult(broadcastValue[3].trim() + "\n" + broadcastValue[3].trim()
                        + ":NOTAVAILABLE");
                return;
            } else if (intent.getAction().equals(Util.ACTION_EXIT)) {
                // Deleting before finishing clears the file at once; onDestroy deletes it again.
                deleteResult();
                finish();
            } else if (intent.getAction().equals(Util.ACTION_DELETE_AUTOTESTFILE)) {
                deleteResult();
            } else if (intent.getAction().equals(Util.ACTION_SPEAKERCALIBRATION)) {
                WriteResult("TEST_LOUDSPEAKERPACALIBRATION\nTEST_LOUDSPEAKERPACALIBRATION:NOTAVAILABLE");
            } else if (intent.getAction().equals(Util.ACTION_TFCARDSUPPORT)) {
                String result;
                if (Build.DEVICE.equals("wayne")) {
                    result = "TEST_TFCARDSUPPORT\nTEST_TFCARDSUPPORT:NOTAVAILABLE";
                } else {
                    result = "TEST_TFCARDSUPPORT\nTEST_TFCARDSUPPORT:PASS";
                }
                WriteResult(result);
            } else if(intent.getAction().equals(Util.ACTION_ABNORMALREBOOT)){
                // Request code 32 is kept at NONE in onActivityResult unless the activity returns
                // 1 or -1.
                startActivityForResult(new Intent(AutoTest.this,DiagStability.class),32);
            } else if (!Build.DEVICE.equals("biloba") && intent.getAction()
                    .equals(Util.ACTION_LED)) {
                // Every device except biloba answers NOTAVAILABLE; on biloba the action falls
                // through to the generic item launch below.
                WriteResult("TEST_LED\nTEST_LED:NOTAVAILABLE");
            } else if (intent.getAction().equals(Util.ACTION_CHARGING)) {
                checkChargeLog();
            } else if (intent.getAction().equals(Util.ACTION_FLASHLIFE)) {
                    if (Build.DEVICE.equals("biloba") || Build.DEVICE.equals("gale") || Build.DEVICE.equals("gust")
                            || Build.DEVICE.equals("lake") || Build.DEVICE.equals("pond")
                            || Build.DEVICE.equals("konghou")) {
                        // These six device codes use the mmcblk0 nodes; every other device is read
                        // as UFS.
                        WriteResult(getBlockInfo());
                    } else {
                        WriteResult(getUfsInfo());
                    }
            } else if(intent.getAction().equals(Util.ACTION_CAMERACALFLAG)) {
                checkCameraCal();
            } else if(intent.getAction().equals(Util.ACTION_CAMERASTAB)) {
                checkDiagCameraSTAB();
            } else if(intent.getAction().equals(Util.ACTION_DIAGSIGNAL)) {
                checkDiagSignal();
            } else if(intent.getAction().equals(Util.ACTION_TRIGGERLOG)) {
                Log.d(PARAMS_NAME, "onReceive: trigger isfront=" + isFront);
                if(!isFront) return;
                // A missing extra gives 0, which getPathFromCode maps to the diag_logs directory.
                int code = intent.getIntExtra("trigger_log_code", 0);
                if (Util.isMaintenanceModeEnable()) {
                    Log.d(PARAMS_NAME, "" + Util.isMaintenanceModeEnable());
                    // In maintenance mode these two codes only clear the result file and send no
                    // broadcast.
                    if (code == 995995 || code == 284) {
                        deleteResult();
                        return;
                    }
                }
                // The directory time is stored before broadcasting so checkDiagLogByCode can later
                // tell new logs from old ones.
                String codeString = code + "";
                String path = getPathFromCode(codeString);
                String lastModifiedTime = getLastModifiedTime(path);
                fileLastModifyTimeHM.put(codeString, lastModifiedTime);
                Log.d(PARAMS_NAME, "onReceive: send trigger log =" + code);
                Uri triggerLogUri = Uri.parse("android_secret_code://" + code);
                Intent triggerLogIntent = new Intent("android.provider.Telephony.SECRET_CODE", triggerLogUri);
                // FLAG_RECEIVER_INCLUDE_BACKGROUND
                triggerLogIntent.addFlags(0x01000000);
                sendBroadcastAsUser(triggerLogIntent, UserHandle.ALL);
                // PASS here only records that the trigger was sent, not that any log appeared.
                WriteResult("DIAG_TRIGGERLOG\nDIAG_TRIGGERLOG: PASS");
            } else if(Util.ACTION_BUGREPORT_START.equals(intent.getAction()) ||
                "com.longcheer.code.back".equals(intent.getAction())) {
                // Replies from the log tools arrive through the second filter and are recorded as
                // PASS.
                WriteResult("DIAG_TRIGGERLOG\nDIAG_TRIGGERLOG: PASS");
            } else if(intent.getAction().equals(Util.ACTION_ADB_CMD)) {
                Log.d(PARAMS_NAME, "onReceive: adb cmd isfront=" + isFront);
                if(!isFront) return;
                // state defaults to true, which sends the trigger; false asks for the
                // log-directory verdict.
                boolean start = intent.getBooleanExtra("state", true);
                String command = intent.getStringExtra("command");
                Log.d(PARAMS_NAME, "onReceive: ACTION_ADB_CMD isStart=" + start + ", command="+command);
                if(start) {
                    // For 5959, while the snoop property still reads "false", no trigger is sent
                    // and the directory check answers at once.
                    if(command.equals("5959")) {
                        String should_logging = SystemProperties.get("persist.bluetooth.btsnoopenable", "false");
                        Log.d(PARAMS_NAME, "onReceive: ACTION_ADB_CMD bt_should_logging="+should_logging);
                        if(should_logging.equals("false")) {
                            checkDiagLogByCode(command);
                            return;
                        }
                    }
                    // The trigger goes out five seconds later on the main thread; unlike the
                    // trigger-log branch this one stores no timestamp, so a later state=false
                    // check compares with whatever an earlier trigger stored, if anything.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(PARAMS_NAME, "run: send android_secret_code command=" + command);
                            Uri triggerLogUri = Uri.parse("android_secret_code://" + command);
                            Intent triggerLogIntent = new Intent("android.provider.Telephony.SECRET_CODE", triggerLogUri);
                            // FLAG_RECEIVER_INCLUDE_BACKGROUND
                            triggerLogIntent.addFlags(0x01000000);
                            sendBroadcastAsUser(triggerLogIntent, UserHandle.ALL);
                        }
                    }, 5000L);
                }else {
                    //send result
                    checkDiagLogByCode(command);
                }
            } else if (intent.getAction().equals(Util.ACTION_NFC)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("TEST_NFC");
                stringBuilder.append("\n");
                // NOTAVAILABLE covers both a missing adapter and an adapter that stayed off after
                // the wait.
                if (isSupportNFC()) {
                      stringBuilder.append("TEST_NFC:PASS");
                } else {
                    stringBuilder.append("TEST_NFC:NOTAVAILABLE");
                }
                WriteResult(stringBuilder.toString());
                closeNFCService();
            } else if (intent.getAction().equals(Util.ACTION_BATAUTH)) {
                WriteResult(isSupportBatauth());
            } else if(intent.getAction().equals(Util.ACTION_JANK)) {
                checkJANK();
            } else if (intent.getAction().equals(Util.ACTION_CAMFUSEID)) {
                checkCameraFuseId();
            } else if(intent.getAction().equals(Util.ACTION_DACA_CAMOTP)) {
                checkCamOtp();
            } else {
                // Generic path: the name at index 3 is matched against the item table, the last
                // match wins, and testItems starts it.
                try {
                    broadcastValue = intent.getAction().split("\\.");
                    Log.d(PARAMS_NAME,
                            "broadcastValue:" + broadcastValue[0] + ","
                                    + broadcastValue[3]);
                    for (int i = 0; i < mTestCount; i++) {
                        if (broadcastValue[3].trim().equals(Config.get_item_name(i))) {
                            testNumber = i;
                        }
                    }
                    if (testNumber != -1) {
                        testItems(testNumber);
                    }
                } catch (Exception e) {
                    Log.d(PARAMS_NAME, "testItems fail");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing or empty csv answers NONE; otherwise it is copied through readAndWriteFile.
     */
    private void checkDiagCameraSTAB() {
        File file = new File("/data/local/maintenance_mode/aftersales.csv");
        if(file.exists()) {
            Log.d(PARAMS_NAME, "checkDiagCameraSTAB /data/local/maintenance_mode/aftersales.csv is exists");
            if(file.length() <= 0) {
                WriteResult("DIAG_CAMERASTAB\nDIAG_CAMERASTAB: NONE");
                return;
            }
            readAndWriteFile(file, "aftersales.csv", "DIAG_CAMERASTAB");
        }else {
            Log.d(PARAMS_NAME,"checkDiagCameraSTAB /data/local/maintenance_mode/aftersales.csv is  not exists");
            WriteResult("DIAG_CAMERASTAB\nDIAG_CAMERASTAB: NONE");
        }
    }

    /**
     * Broadcasts the store request to every user, waits five seconds on the calling thread, then
     * handles the telephony statistics file as the other diag checks do, with NONE for a missing
     * or empty file.
     */
    private void checkDiagSignal() {
        Intent intent = new Intent("mqsas.intent.storexms");
        // FLAG_RECEIVER_INCLUDE_BACKGROUND
        intent.addFlags(0x01000000);
        sendBroadcastAsUser(intent, UserHandle.ALL);
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        File file = new File("/data/mqsas/xms/telephony_statistic.txt");
        if(file.exists()) {
            Log.d(PARAMS_NAME, "checkDiagSignal /data/mqsas/xms/telephony_statistic.txt is exists");
            if(file.length() <= 0) {
                WriteResult("DIAG_SIGNAL\nDIAG_SIGNAL: NONE");
                return;
            }
            readAndWriteFile(file, "telephony_statistic.txt", "DIAG_SIGNAL");
        }else {
            Log.d(PARAMS_NAME,"checkDiagSignal /data/mqsas/xms/telephony_statistic.txt is not exists");
            WriteResult("DIAG_SIGNAL\nDIAG_SIGNAL: NONE");
        }
    }

    /**
     * Unlike the other file checks, a missing log answers FAIL, and an empty log is still copied.
     */
    private void checkChargeLog() {
        File file = new File("/data/vendor/charge_logger/charge_logger_a.csv");
        if (file.exists()) {
            readAndWriteFile(file, "charge_logger_a.csv", "DIAG_CHARGING");
        } else {
            WriteResult("DIAG_CHARGING\nDIAG_CHARGING: FAIL");
        }

    }
    /**
     * The property maps "0" to PASS, "2" or unset (default "2") to FAIL, and any other value to
     * NOTAVAILABLE.
     */
    private void checkCameraCal() {
        String state = SystemProperties.get("persist.vendor.camera.mi.dualcal.state", "2");
        Log.d(PARAMS_NAME, "checkCameraCal state "+ state);
        if("0".equals(state)) {
            WriteResult("TEST_CAMERACALFLAG\nTEST_CAMERACALFLAG: PASS");
        }else if("2".equals(state)) {
            WriteResult("TEST_CAMERACALFLAG\nTEST_CAMERACALFLAG: FAIL");
        }else {
            WriteResult("TEST_CAMERACALFLAG\nTEST_CAMERACALFLAG: NOTAVAILABLE");
        }
    }

    /**
     * Passes what FileReadutils.read returns to FileWriteUtils.writeFileToSD under name, and the
     * verdict follows that write's result; a file gone before it is opened gives FAIL.
     */
    private void readAndWriteFile(File file, String name, String title){
        FileReader fileReader = null;
        try {
            Log.d(PARAMS_NAME, "readAndWriteFile: file");
            fileReader = new FileReader(file);
            FileReadutils fileReadutils = new FileReadutils(fileReader);
            if (FileWriteUtils.writeFileToSD(fileReadutils.read(), name)) {
                WriteResult(title + "\n" + title +": PASS");
            } else WriteResult(title + "\n" + title + ": FAIL");

        } catch (FileNotFoundException e) {
            Log.e(PARAMS_NAME, "readFile: FileNotFoundException", e);
            WriteResult(title + "\n" + title +": FAIL");
        }
    }

    /**
     * Formats a launched item's result by request code, which is the item's index from
     * readFromXml. Code 0 builds a device-info result; other codes may add item data, then a
     * verdict from resultCode. Both paths echo through feedbackToSocket, write the result file and
     * set isSendOver so polling resumes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result starts with the item's name on its own line.
        String result = Config.get_item_name(requestCode) + "\n";
        String dataString = "NONE";

        // Code 0 reads imei, meid, back, tp and lcd from the extras, so the returned data must
        // carry them.
        if (requestCode == 0) {
            Bundle mBundle = data.getExtras();
            String imei = mBundle.getString("imei");
            String meid = mBundle.getString("meid");
            String backcamera = mBundle.getString("back");
            String tp = mBundle.getString("tp");
            String lcd = mBundle.getString("lcd");
            Log.d(PARAMS_NAME, "onActivityResult: back>>" + backcamera);
            // With armrest support only the presence of the camera text counts; its content is
            // neither checked nor reported.
            if (armrestFeature) {
                if (imei != null && meid != null) {
                    feedbackToSocket(mos, "TP :" + tp + ";\n" );
                    feedbackToSocket(mos, "LCD :" + lcd + ";\n");
                    result += "TP :" + tp + ";\n"
                            + "LCD :" + lcd + ";\n";
                }
                // A tp or lcd value such as "unknown" fails because it contains "unknow".
                if (backcamera != null
                        && tp != null && lcd != null && !tp.contains("unknow")
                        && !lcd.contains("unknow")) {
                    feedbackToSocket(mos,
                            Config.get_item_name(requestCode) + ":PASS");
                    result += Config.get_item_name(requestCode) + ":PASS";
                } else {
                    feedbackToSocket(mos,
                            Config.get_item_name(requestCode) + ":FAIL");
                    result += Config.get_item_name(requestCode) + ":FAIL";
                }
            } else {
                // Camera, TP and LCD lines are added only when both imei and meid came back.
                if (imei != null && meid != null) {
                    feedbackToSocket(mos, "Camera:\n" + backcamera.trim() + "\n");
                    feedbackToSocket(mos, "TP :" + tp + ";\n" );
                    feedbackToSocket(mos, "LCD :" + lcd + ";\n");
                    result += "Camera:\n" + backcamera.trim() + "\n"
                            + "TP :" + tp + ";\n"
                            + "LCD :" + lcd + ";\n";
                }
                // Fails when the camera text is empty or contains "null", "NONE" or "none", or
                // when tp or lcd contains "unknow".
                if (backcamera != null && tp != null && lcd != null
                        && !backcamera.contains("null")
                        && !backcamera.contains("NONE")
                        && !backcamera.equals("") && !backcamera.contains("none")
                        && !tp.contains("unknow") && !lcd.contains("unknow")) {
                    feedbackToSocket(mos,
                            Config.get_item_name(requestCode) + ":PASS");
                    result += Config.get_item_name(requestCode) + ":PASS";
                } else {
                    feedbackToSocket(mos,
                            Config.get_item_name(requestCode) + ":FAIL");
                    result += Config.get_item_name(requestCode) + ":FAIL";
                }
            }
            isSendOver = true;
            WriteResult(result);
        } else {
            Log.d(PARAMS_NAME, "requestCode:" + requestCode + ",resultCode:"
                    + resultCode);
            // Each flag becomes 1 or 0; sim1 true and sim2 false gives "SIM1:1;SIM2:0;".
            if (requestCode == 1) {
                Bundle mBundle = data.getExtras();

                boolean sim1 = mBundle.getBoolean("sim1");
                boolean sim2 = mBundle.getBoolean("sim2");
                String sim1State = "1";
                String sim2State = "1";
                if (!sim1) {
                    sim1State = "0";
                }
                if (!sim2) {
                    sim2State = "0";
                }
                feedbackToSocket(mos, "SIM1:" + sim1State + ";");
                feedbackToSocket(mos, "SIM2:" + sim2State + ";\n");
                result += "SIM1:" + sim1State + ";" + "SIM2:" + sim2State + ";\n";
                // This write is replaced by the one after the verdict, since WriteResult
                // overwrites and result keeps accumulating.
                WriteResult(result);
            } else if (requestCode == 2) {
                Bundle mBundle = data.getExtras();

                String dat = mBundle.getString("screen");
                // Position data is added only when it differs from Util.NODATA.
                if (!Util.NODATA.equals(dat)) {
                    feedbackToSocket(mos, "Pos:" + dat + "\n");
                    Log.d(PARAMS_NAME, "faildat" + dat);
                    result += dat + "\n";
                    WriteResult(result);
                }
            } else if (requestCode == 5) {
                Bundle mBundle = data.getExtras();

                String wlan_mac = mBundle.getString("mac");
                feedbackToSocket(mos, wlan_mac + "\n");
                result += wlan_mac + "\n";
                WriteResult(result);
            } else if (requestCode == 7) {
                Bundle mBundle = data.getExtras();

                String bt_mac = mBundle.getString("btmac");
                feedbackToSocket(mos, bt_mac + "\n");
                result += bt_mac + "\n";
                WriteResult(result);
            } else if (requestCode == 12) {
                Bundle mBundle = data.getExtras();

                String dat = mBundle.getString("keyboard");
                // Key data is reported only for a run ending with resultCode -1 whose text is not
                // "pass".
                if (!dat.equals("pass") && resultCode == -1) {
                    feedbackToSocket(mos, dat + "\n");
                    result += dat + "\n";
                    WriteResult(result);
                }
            } else if (requestCode == 31) {
                // The fingerprint vendor is uppercased, except that "none" in any case is written
                // lowercase; it reaches the file only with the verdict write below.
                Bundle mBundle = data.getExtras();

                String fp = mBundle.getString("fp");
                fp = fp.toUpperCase();
                if (fp.equals("NONE")) {
                    result += "Vendor Name:" + fp.toLowerCase() + "\n";
                } else {
                    result += "Vendor Name:" + fp + "\n";
                }
            }
            // resultCode -1 gives FAIL and 1 gives PASS; any other value is decided below by
            // request code.
            if (resultCode == -1) {
                dataString = "FAIL\n";
            } else if (resultCode == 1) {
                dataString = "PASS\n";
            } else {
                Log.d(PARAMS_NAME, "onActivityResult: resultCode>>" + resultCode);
                // the stability test (32) keeps "NONE"
                if (requestCode != 32) {
                    // Code 29 gives NOTAVAILABLE; codes 33 and 34 give NOTAVAILABLE unless
                    // resultCode is -2, which gives NOTEST as for every other code. Code 33 with
                    // resultCode 0 is NOTAVAILABLE, with -2 NOTEST.
                    if(requestCode == 29 || ((requestCode == 33 || requestCode == 34) && resultCode != -2)) {
                        dataString = "NOTAVAILABLE";
                    } else {
                        dataString = "NOTEST";
                    }
                }
            }
            Log.d(PARAMS_NAME, "onActivityResult: dataString>>" + dataString);
            if (!dataString.equals("")) {
                feedbackToSocket(mos,
                        Config.get_item_name(requestCode) + ":" + dataString);
                result += Config.get_item_name(requestCode) + ":" + dataString;
                Log.d(PARAMS_NAME, "onActivityResult: result>>" + result);
                WriteResult(result);
            }
            isSendOver = true;
        }

    }

    /**
     * Clears isFront so delayed broadcasts are ignored, and clears isSocketRunning, which the
     * worker sees at its next loop check. Then it tells ShellExe to exit, closes any open socket
     * fields, restores Wi-Fi and unregisters through FactorytestUnInit, and deletes the result
     * file.
     */
    @Override
    public void onDestroy() {
        isFront = false;
        isSocketRunning = false;
        try {
            ShellExe.execCommand("Exit");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mLocalSocket != null && !mLocalSocket.isClosed()) {
            try {
                mLocalSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mServerSocket != null && !mServerSocket.isClosed()) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mis = null;
        mos = null;
        // Unregistering before deleteResult keeps any later broadcast from writing a new result
        // file after it is removed.
        FactorytestUnInit();
        deleteResult();
        super.onDestroy();
    }

}
