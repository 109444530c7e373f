/*
 * Asks the media scanner to index a saved file, with the MIME type picked from its extension. The
 * first call creates and connects a MediaScannerConnection and parks the path and type in static
 * fields, which the connected callback scans; once connected, calls scan directly.
 */
package me.freecall.callindia.util;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import me.freecall.callindia.CallIndiaApplication;

public class FileUtil {

    static String getPendingPath() {
        return pendingPath;
    }

    private static String pendingPath = "";
    private static String pendingMimeType = "";
    private static MediaScannerConnection scanner;

    public static void scanFile(String path, String filename) {
        String mime = "";
        // indexOf > 0 requires the extension after the first character, so "a.m4a" gives
        // "audio/mp4" while unknown extensions leave an empty MIME type.
        if (filename.indexOf(".wav") > 0) {
            mime = "audio/x-wav";
        }
        else if (filename.indexOf(".mp3") > 0) {
            mime = "audio/mpeg";
        }
        else if (filename.indexOf(".m4a") > 0) {
            mime = "audio/mp4";
        }
        else if (filename.indexOf(".aac") > 0) {
            mime = "audio/aac";
        }

        filename = path + File.separator + filename;
        if (scanner == null) {
            pendingPath = filename;
            pendingMimeType = mime;
            scanner = new MediaScannerConnection(CallIndiaApplication.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    scanner.scanFile(getPendingPath(), pendingMimeType);

                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
            scanner.connect();
        }

        // connect is asynchronous, so on the first call this is normally false and the parked path
        // is scanned from onMediaScannerConnected instead.
        if (scanner.isConnected()) {
            scanner.scanFile(filename, mime);
        }
    }
}
