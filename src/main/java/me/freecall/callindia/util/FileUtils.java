/*
 * Creates, checks and deletes files by name inside the app's internal files directory, whose
 * absolute path is looked up once from the application context and cached. Each helper catches
 * exceptions and reports failure by printing the trace or returning false.
 */
package me.freecall.callindia.util;

import java.io.File;

import me.freecall.callindia.CallIndiaApplication;

public class FileUtils {

    protected static String filesDir = "";

    public static String getFilesDir() {
        // The empty string is the not-yet-read sentinel.
        if (filesDir != null && filesDir.length() == 0) {
            filesDir = CallIndiaApplication.getAppContext().getFilesDir().getAbsolutePath();
        }
        return filesDir;
    }

    public static void createFile(String name) {
        try {
            File file = new File(getFilesDir(), name);
            if (!file.exists()) {
                file.createNewFile();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static boolean fileExists(String name) {
        try {
            File file = new File(getFilesDir(), name);
            return file.exists();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(String name) {
        try {
            File file = new File(getFilesDir(), name);
            // A missing file counts as deleted, so repeated deletes return true.
            if (!file.exists()) return true;

            return file.delete();
        }
        catch (Exception ex) {
            return false;
        }
    }
}
