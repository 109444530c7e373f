package me.freecall.callindia.util;

import java.io.File;

/**
 * The call recordings kept in one folder.
 */
public class RecordingFiles {

    /**
     * {file count, total bytes} of the folder's files, or null when the folder cannot be listed.
     */
    public static long[] getStats(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        long[] stats = new long[2];
        for (File f : files) {
            if (f.isFile()) {
                stats[0]++;
                stats[1] += f.length();
            }
        }
        return stats;
    }

    /**
     * Deletes the folder's files; the folder itself too when deleteDir is set.
     */
    public static void deleteRecordings(String dir, boolean deleteDir) {
        File folder = new File(dir);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
        if (deleteDir) {
            folder.delete();
        }
    }
}
