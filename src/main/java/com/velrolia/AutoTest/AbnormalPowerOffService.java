/*
 * Runs on an IntentService worker thread and, only when the current user is user 0, decides from
 * the kernel power-off and power-up reason files whether the last shutdown was abnormal. If it
 * was, it appends a timestamped record to a rotating text file under the persist stability folder.
 * onHandleIntent sets mCurrentTime before storePowerOffRecordToPersist runs, and that field both
 * names any new record file and fills the record's time line. Choosing the target file applies a
 * limit on file count and size. The chosen file is then rewritten whole as Base64 of AES-encrypted
 * text, keeping its earlier records after decrypting them or reading them as plain text.
 */
package com.velrolia.AutoTest;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class AbnormalPowerOffService extends IntentService {
    private static final String TAG = AbnormalPowerOffService.class.getSimpleName();
    private Context mContext = this;
    private int mCurrentUserId;
    /**
     * Set by onHandleIntent before any file work, and read both for new file names and for the
     * record text, so it must be set before the record file is chosen or written.
     */
    private String mCurrentTime;

    public AbnormalPowerOffService() {
        super("AbnormalShutDownService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mCurrentUserId = ActivityManager.getCurrentUser();
        // Only user 0 records anything; for any other current user the intent is dropped without
        // touching files.
        if (mCurrentUserId != 0) {
            Log.d(TAG, "return when userID is not 0: currentUserId is: " + mCurrentUserId);
            return;
        }
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        // The stamp has one-second resolution, so two intents within the same second build the
        // same file name; createNewFile then leaves the existing file in place and it is reused.
        mCurrentTime = sdf.format(new Date());
        storePowerOffRecordToPersist();
    }

    //recognize and store abnormal poweroff
    private void storePowerOffRecordToPersist() {
        try {
            // The reason is trimmed so that trailing whitespace or a newline from the sysfs read
            // does not stop an exact match against the normal reasons.
            String strReason = Util.readTextFile(new File("/sys/bootinfo/poweroff_reason"), 20, null).trim();

            // A record is written only when the power-off reason is not a known normal one and the
            // power-up reason is not kpanic, other, wdog or reboot.
            if (isAbnormalPowerOff(strReason) && !isAbnormalReboot()) {
                File powerOffRecordFile = getPowerOffRecordFilePersist();
                // Null means the folder held three or more record files and was deleted, so
                // nothing is recorded this time.
                if (powerOffRecordFile != null) {
                    // Logs the file's decrypted earlier contents before the new block is appended.
                    Log.d(TAG, "decoded:" + decodeFileWithBase64AES(powerOffRecordFile.toString(),getAESKey()));
                    poweroffRecordInPersist_encryed(powerOffRecordFile, strReason, mCurrentTime);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "storePowerOffRecordToPersist operate file failed");
            e.printStackTrace();
        }
    }

    /**
     * Returns false for reasons with the given prefix or an exact match in normalPoweroffReason;
     * anything else, including an empty string, counts as abnormal, e.g. soft gives false but
     * soft2 gives true.
     */
    private boolean isAbnormalPowerOff(String powerOffReason) {
        if (powerOffReason.startsWith("resever")) {
            return false;
        }
        for (String normalReason : normalPoweroffReason) {
            if (normalReason.equals(powerOffReason)) {
                return false;
            }
        }
        return true;
    }

    //recognize an abnormal reboot reason
    private boolean isAbnormalReboot() {
        try {
            String rebootReason = Util.readTextFile(new File("/sys/bootinfo/powerup_reason"), 20, null).trim();

            if (rebootReason.equals("kpanic") || rebootReason.equals("other")
                    || rebootReason.equals("wdog") || rebootReason.equals("reboot")) {
                return true;
            }
        } catch (IOException e) {
            Log.d(TAG, "isNotAbnormalRebootReason operate REBOOT_REASON_FILE failed");
            e.printStackTrace();
        }
        // A failed read also ends here with false, so the power-off record is still written.
        return false;
    }

    private File createPowerOffRecordFileInPersist() {
        // createNewFile leaves an existing file untouched, and the File is returned even if
        // creation failed, so callers always get a path; mode 0664 gives owner and group write and
        // others read.
        File file = new File("/mnt/vendor/persist/stability/" + "abnormal_poweroff_" + mCurrentTime + ".txt");
        try {
            file.createNewFile();
            try {
                Os.chmod(file.getPath(), 0664);
            } catch (ErrnoException e) {
                Log.w("FileUtils", "Failed to chmod(" + file.getPath() + "): " + e);
            }
        } catch (IOException e) {
            Log.d(TAG, "isAbnormalReboot operate file failed");
            e.printStackTrace();
        }
        return file;
    }

    private File getPowerOffRecordFilePersist() {
        //acquire the Poweroff file folder. if missing then create it and one abnormal_poweroff_time file.
        File filePersist = new File("/mnt/vendor/persist/stability");
        // True only when nothing exists at that path.
        if (!filePersist.exists() && !filePersist.isDirectory()) {
            // A folder just made holds no records, so a new file is created right away.
            filePersist.mkdir();
            try {
                Os.chmod(filePersist.getPath(), 0775);
            } catch (ErrnoException e) {
                Log.w("FileUtils", "Failed to chmod(" + filePersist.getPath() + "): " + e);
            }
            return createPowerOffRecordFileInPersist();
        } else {

            //acquire the Poweroff file, there are more than 0 files then sort them.
            File[] files = filePersist.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Matches any name containing the text, not only names that start with it.
                    if (filename.indexOf("abnormal_poweroff") != -1) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (files != null && files.length != 0) {
                // Sorts by lastModified with the newest first, so files[0] is the most recent
                // record file.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        if (lhs.lastModified() < rhs.lastModified()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                });

                //directly get latest one file and store the presence poweroff record.
                //create one file if the latest size > 10k
                //if the file count > 2 then del the whole folder and record nothing.
                if (files.length < 2) {
                    if (files[0].length() > 10 * 1024) {
                        return createPowerOffRecordFileInPersist();
                    } else {
                        return files[0];
                    }
                } else if (files.length == 2) {
                    if (files[0].length() > 10 * 1024) {
                        files[files.length - 1].delete();
                        return createPowerOffRecordFileInPersist();
                    } else {
                        return files[0];
                    }
                } else {
                    FileUtil.deleteDir(filePersist);
                    return null;
                }
            } else {
                // The folder exists but holds no record files, so its mode is set to 0775 and a
                // new file is created.
                File filePersist_file = new File("/mnt/vendor/persist/stability");
                try {
                    Os.chmod(filePersist_file.getPath(), 0775);
                } catch (ErrnoException e) {
                    Log.w("FileUtils", "Failed to chmod(" + filePersist_file.getPath() + "): " + e);
                }
                return createPowerOffRecordFileInPersist();
            }
        }
    }

    private void poweroffRecordInPersist_encryed(File fPowerOffRecord, String powerOffReason, String currentTime) {
        // Each record is a four-line block ending with a dashed separator, and blocks accumulate
        // in the same file.
        String propertyStr = new StringBuilder(512)
                .append("abnormalPoweroff:    ").append(powerOffReason).append("\n")
                .append("version:           ").append(Build.VERSION.INCREMENTAL).append("\n")
                .append("happenedTime:      ").append(currentTime).append("\n")
                .append("--------------------------------").append("\n")
                .toString();
        String key = getAESKey();
        String fileName = "/mnt/vendor/persist/stability/" + fPowerOffRecord.getName();
        try {
            int length = (int) fPowerOffRecord.length();
            // An empty file gets only the new block. Otherwise the old text is recovered first and
            // the file is rewritten as old plus new, encrypted together.
            if (0 == length) {
                encodeBase64AESWrite2File(fileName, propertyStr, key);
            } else {
                // Content that does not start with the plain header is taken as encrypted;
                // plain-text content is read as is and becomes encrypted on this write.
                if (isFileContentEncry(fileName)){
                    String originalString = decodeFileWithBase64AES(fileName,key);
                    encodeBase64AESWrite2File(fileName,originalString + propertyStr,key);
                }else{
                    String originalString = Util.readTextFile(new File(fileName),0,null);
                    encodeBase64AESWrite2File(fileName,originalString + propertyStr,key);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "poweroffRecordInPersist_encryed failed");
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file, Base64-decodes it and decrypts it with the key bytes using the AES
     * transformation; any failure is logged and yields null.
     */
    private String decodeFileWithBase64AES(String fileName, String key) {
       String result = null;
        try {
            String content = Util.readTextFile(new File(fileName), 0, null);
            byte[] aesResult = Coder.decodeBase64Bytes(content);
            result = new String(Coder.decryptAES(key.getBytes(),"AES",aesResult));
        } catch (Exception e) {
            Log.d(TAG, "decodeFileWithBase64AES failed");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Overwrites the file, since append is false, with the Base64 text of the AES/ECB/PKCS5Padding
     * ciphertext of content, using the key string's bytes as the AES key.
     */
    private void encodeBase64AESWrite2File(String fileName, String content, String key) {
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(fileName, false);
            byte[] value = Coder.encryptAES(key.getBytes(),"AES/ECB/PKCS5Padding",content.getBytes());
            fileWriter.write(Coder.encodeBase64(value));
            fileWriter.close();
        }catch (Exception e) {
            Log.d(TAG, "encodeBase64AESWrite2File failed");
            e.printStackTrace();
        }
    }

    /**
     * True when the text lacks the plain abnormalPoweroff: header, so any non-plain content counts
     * as encrypted; an IOException gives false, and the caller then reads the file as plain text.
     */
    private boolean isFileContentEncry(String fileName) {
        try {
            String content = Util.readTextFile(new File(fileName),0,null);
            boolean result = content.startsWith("abnormalPoweroff:");
            return !result;
        }catch (IOException e) {
            Log.d(TAG, "read file failed");
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AbnormalPowerOffService onDestroy");
        super.onDestroy();
    }

    /**
     * Exact power-off reasons that isAbnormalPowerOff treats as normal shutdowns.
     */
    private static final String[] normalPoweroffReason = {
            "keypad_reset1",
            "keypad_reset2",
            "soft",
            "ps_hold",
            "kpdpwr_resin",
            "kpdpwr_n",
            "charger",
    };

    /**
     * Encryption and decryption both use this value's bytes, so existing records can be read back
     * only with the same value.
     */
    private String getAESKey() {
        return "AES_KEY_PLACEHOLDER_32_BYTES_XXX";
    }
}
