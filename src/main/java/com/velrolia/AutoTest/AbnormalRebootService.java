/*
 * Records abnormal reboots, only when the current user is user 0, into rotating encrypted text
 * files under the persist stability folder. It uses the same file choice, size and count limits
 * and Base64 AES format as the power-off recorder, but with abnormal_reboot file names and an
 * abnormalReboot header. A system property marks whether the first intent has already been
 * handled. While that property still reads 0, the intent checks the kernel power-up reason and
 * records only kpanic or other. After that, each intent records a framework reboot without reading
 * the reason file.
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

public class AbnormalRebootService extends IntentService {
    private static final String TAG = AbnormalRebootService.class.getSimpleName();
    private Context mContext = this;
    private int mCurrentUserId;
    /**
     * Set in onHandleIntent before storeRebootRecordToPersist, and used both in new file names and
     * in the record's time line.
     */
    private String mCurrentTime;

    public AbnormalRebootService() {
        super("AbnormalRebootService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mCurrentUserId = ActivityManager.getCurrentUser();
        // Intents arriving while a user other than user 0 is current return without any file work.
        if (mCurrentUserId != 0) {
            Log.d(TAG, "return when userID is not 0: currentUserId is: " + mCurrentUserId);
            return;
        }
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        mCurrentTime = sdf.format(new Date());
        storeRebootRecordToPersist();
    }

    //recognize and store abnormal reboot
    private void storeRebootRecordToPersist() {
        // Reads 0 when the property is unset. The first intent stores the current time in it, so
        // this branch runs only while the property still reads 0; later intents take the else
        // branch.
        long firstboot = SystemProperties.getLong("sys.kernel.firstboot", 0);
        if (firstboot == 0) {
            SystemProperties.set("sys.kernel.firstboot", Long.toString(System.currentTimeMillis()));
            String strReason = null;
            try {
                strReason = Util.readTextFile(new File("/sys/bootinfo/powerup_reason"), 20, null).trim();
                // Only these two power-up reasons are recorded. Any other reason leaves no record,
                // though the property has already been set.
                if (strReason.equals("kpanic") || strReason.equals("other")) {
                    File rebootRecordFile = getRebootRecordFilePersist();
                    if (null != rebootRecordFile) {
                        rebootRecordInPersist_encryed(rebootRecordFile, strReason, mCurrentTime);
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "operate file failed");
                e.printStackTrace();
            }
        } else {
            // Any later intent is recorded with the fixed reason framework, without reading the
            // kernel file.
            File rebootRecordFile = getRebootRecordFilePersist();
            if (null != rebootRecordFile) {
                rebootRecordInPersist_encryed(rebootRecordFile, "framework", mCurrentTime);
            }
        }
    }

    private File createRebootRecordFileInPersist() {
        // Named from mCurrentTime, and returned even when creation fails; an existing file with
        // the same name is kept and reused.
        File file = new File("/mnt/vendor/persist/stability/" + "abnormal_reboot_" + mCurrentTime + ".txt");
        try {
            file.createNewFile();
            try {
                Os.chmod(file.getPath(), 0664);
            } catch (ErrnoException e) {
                Log.w("FileUtils", "Failed to chmod(" + file.getPath() + "): " + e);
            }
        } catch (IOException e) {
            Log.d(TAG, "operate file failed");
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Same rules as the power-off recorder: at most two abnormal_reboot files. A new file starts
     * when the newest passes 10240 bytes. With three or more files the folder is deleted and null
     * is returned.
     */
    private File getRebootRecordFilePersist() {
        //get the persist stability folder, if missing then create it (maxcount = 2, each maxsize = 10k).
        File filePersist = new File("/mnt/vendor/persist/stability");
        if (!filePersist.exists() && !filePersist.isDirectory()) {
            filePersist.mkdir();
            try {
                Os.chmod(filePersist.getPath(), 0775);
            } catch (ErrnoException e) {
                Log.w("FileUtils", "Failed to chmod(" + filePersist.getPath() + "): " + e);
            }
            return createRebootRecordFileInPersist();
        } else {
            //list files
            File[] files = filePersist.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Any name containing abnormal_reboot matches, wherever it appears in the
                    // name.
                    if (filename.indexOf("abnormal_reboot") != -1) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });


            //sort the abnormal_reboot_ files, latest modified first
            if (files != null && files.length != 0) {
                // The newest file comes first, so files[0] is the one the size test and reuse
                // apply to.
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

                //compare fileCount and the latest file size.
                //directly get latest one file. store the presence reboot record.
                //create one file if the latest size > 10k
                //if the file count > 2 then del the whole folder and record nothing.
                if (files.length < 2) {
                    if (files[0].length() > 10 * 1024) {
                        return createRebootRecordFileInPersist();
                    } else {
                        return files[0];
                    }
                } else if (files.length == 2) {
                    // The older of the two is removed before a new file is made, so the count
                    // stays at two.
                    if (files[0].length() > 10 * 1024) {
                        files[files.length - 1].delete();
                        return createRebootRecordFileInPersist();
                    } else {
                        return files[0];
                    }
                } else {
                    FileUtil.deleteDir(filePersist);
                    return null;
                }
            } else {
                // The folder exists but has no reboot files, so its mode is set to 0775 before a
                // new file is created.
                File filePersist_file = new File("/mnt/vendor/persist/stability");
                try {
                    Os.chmod(filePersist_file.getPath(), 0775);
                } catch (ErrnoException e) {
                    Log.w("FileUtils", "Failed to chmod(" + filePersist_file.getPath() + "): " + e);
                }
                return createRebootRecordFileInPersist();
            }
        }
    }

    private void rebootRecordInPersist_encryed(File fRebootRecord, String rebootReason, String currentTime) {
        // The header text abnormalReboot: is also what isFileContentEncry checks for to detect
        // plain-text files.
        String propertyStr = new StringBuilder(512)
                .append("abnormalReboot:    ").append(rebootReason).append("\n")
                .append("version:           ").append(Build.VERSION.INCREMENTAL).append("\n")
                .append("happenedTime:      ").append(currentTime).append("\n")
                .append("--------------------------------").append("\n")
                .toString();
        String key = getAESKey();
        String fileName = "/mnt/vendor/persist/stability/" + fRebootRecord.getName();
        try {
            int length = (int) fRebootRecord.length();
            // A zero-length file gets only the new block; otherwise the old text is decrypted or
            // read as plain text and rewritten together with the new block.
            if (0 == length) {
                encodeBase64AESWrite2File(fileName, propertyStr, key);
            } else {
                if (isFileContentEncry(fileName)) {
                    String originalString = decodeFileWithBase64AES(fileName, key);
                    encodeBase64AESWrite2File(fileName, originalString + propertyStr, key);
                } else {
                    String originalString = Util.readTextFile(new File(fileName), 0, null);
                    encodeBase64AESWrite2File(fileName, originalString + propertyStr, key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file, Base64-decodes and AES-decrypts it with the key bytes; on any
     * exception the trace is printed and null is returned.
     */
    private String decodeFileWithBase64AES(String fileName, String key) {
        String result = null;
        try {
            String content = Util.readTextFile(new File(fileName), 0, null);
            byte[] aesResult = Coder.decodeBase64Bytes(content);
            result = new String(Coder.decryptAES(key.getBytes(), "AES", aesResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces the whole file, since append is false, with Base64 of the AES/ECB/PKCS5Padding
     * ciphertext; a failure leaves only a stack trace.
     */
    private void encodeBase64AESWrite2File(String fileName, String content, String key) {
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(fileName, false);
            byte[] value = Coder.encryptAES(key.getBytes(), "AES/ECB/PKCS5Padding", content.getBytes());
            fileWriter.write(Coder.encodeBase64(value));
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the content lacks the plain header; on an IOException result is still false, so
     * the caller reads the file as plain text.
     */
    private boolean isFileContentEncry(String fileName) {
        boolean result = false;
        try {
            String content = Util.readTextFile(new File(fileName), 0, null);
            result = content.startsWith("abnormalReboot:");
            return !result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The same value serves both encryption and decryption, so earlier records decrypt only with
     * this value unchanged.
     */
    private String getAESKey() {
        return "AES_KEY_PLACEHOLDER_32_BYTES_XXX";
    }
}
