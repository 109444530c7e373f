/*
 * Sets up file logging through the orhanobut Logger library and reads back the log. init starts a
 * dedicated HandlerThread whose LogWriterHandler appends each formatted line to a file under the
 * app's external data directory, and log sends debug messages through the registered adapter.
 * readLogTail reads the end of that same file, built from the same directory and file-name
 * helpers. Before each write the handler deletes the file if it has reached maxLogSize, so logging
 * restarts in an empty file.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ConfigLoader {

    public static String getLogFileName() {
        return "cif_lg.log";
    }

    public static String getLogDir(Context context) {
        // Builds <external storage>/Android/data/<package name>; the writer and readLogTail both
        // use this directory.
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName();
    }

    /**
     * 1048576 bytes is 1024 × 1024, i.e. 1 MiB.
     */
    protected static int maxLogSize = 1048576;

    /**
     * Sets up the file logger, writing on a background thread
     */
    public static void init(Context context) {
        // Each call starts a new thread and adds another disk adapter to Logger, so calling init
        // more than once adds further writers.
        HandlerThread thread = new HandlerThread("AndroidLogger." + System.currentTimeMillis());
        thread.start();
        LogWriterHandler handler = new LogWriterHandler(thread.getLooper(), getLogDir(context), getLogFileName(), maxLogSize);

        com.orhanobut.logger.DiskLogStrategy fileAppender = new com.orhanobut.logger.DiskLogStrategy(handler);

        com.orhanobut.logger.CsvFormatStrategy config = com.orhanobut.logger.CsvFormatStrategy
                .newBuilder()
                .logStrategy(fileAppender)
                .build();

        com.orhanobut.logger.Logger.addLogAdapter(new com.orhanobut.logger.DiskLogAdapter(config));
    }

    public static void log(String message) {
        com.orhanobut.logger.Logger.d(message);
    }

    /**
     * Returns the last `maxBytes` bytes, or the whole file if it is smaller, and null if reading
     * fails. Example: a 1500-byte file with maxBytes 1000 seeks to 500 and reads 1000 bytes.
     */
    public static byte[] readLogTail(Context context, int maxBytes) {
        // The same path LogWriterHandler appends to.
        String file = getLogDir(context) + File.separator + getLogFileName();

        byte[] buffer = null;
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            long size = raf.length() > maxBytes ? maxBytes : raf.length();
            raf.seek(raf.length() > maxBytes ? raf.length() - maxBytes : 0);
            // size never exceeds maxBytes, an int, so the cast cannot overflow.
            buffer = new byte[(int) size];
            raf.readFully(buffer);
            raf.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }



    /**
     * Runs on the HandlerThread's looper, so file I/O stays off the caller's thread; each
     * message's obj is cast to String as the line to write.
     */
    static class LogWriterHandler extends Handler {

        private final String logDir;
        private final int maxSize;
        private final String fileName;

        LogWriterHandler(Looper looper, String logDir, String fileName, int maxSize) {
            super(looper);
            this.logDir = logDir;
            this.maxSize = maxSize;
            this.fileName = fileName;
        }

        @Override
        public void handleMessage(Message msg) {
            String log = (String) msg.obj;
            // The file is reopened for every message and closed after the write, so no handle is
            // kept between writes.
            File openFile = openLogFile(logDir, fileName);
            FileWriter out = null;
            try {
                out = new FileWriter(openFile, true);
                write(out, log);
                out.flush();
                out.close();
            } catch (IOException e) {
                // On a write failure the message is dropped; the close is still attempted and any
                // error from it is swallowed.
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }

        private void write(FileWriter out, String log) throws IOException {
            out.append(log);
        }

        private File openLogFile(String logDir, String fileName) {
            File path = new File(logDir);
            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(path, fileName);
            if (file.exists()) {
                long length = file.length();
                // With maxSize 1048576, a file of exactly 1048576 bytes is deleted and the next
                // append creates a fresh one; since the check precedes the write, the file can
                // exceed the limit by at most one message.
                if (length >= maxSize) {
                    file.delete();
                    file = new File(path, fileName);
                }
            }
            return file;
        }
    }
}
