package com.velrolia.AutoTest;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileWriteUtils {
    private static final String TAG = "FileWriteUtils";

    /**
     * Writes the content over the named file on shared storage, where the PC station collects it.
     * Returns false when there is no content or the write fails.
     */
    public static boolean writeFileToSD(String content, String fileName) {
        if (content == null) {
            return false;
        }
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeFileToSD " + file, e);
            return false;
        }
    }
}
