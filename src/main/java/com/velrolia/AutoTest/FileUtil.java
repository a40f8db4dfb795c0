package com.velrolia.AutoTest;

import java.io.File;

public class FileUtil {

    /** Deletes the folder, all that it holds and then itself. Returns true when it is gone. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete() || !dir.exists();
    }
}
