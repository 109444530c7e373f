// Stand-in for pjsua2 AudioMediaRecorder: records to a WAV file (8 kHz, 16-bit mono). No sound
// flows through the stand-in bridge, so the file holds silence as long as the recorder lived:
// createRecorder writes an empty WAV file, delete rewrites it with the elapsed time of silence.
package org.pjsip.pjsua2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class AudioMediaRecorder extends AudioMedia {
    private static final int RATE = 8000;
    private File file;
    private long startedAt;

    public AudioMediaRecorder() {
        super("recorder");
    }

    public void createRecorder(String fileName) throws Exception {
        file = new File(fileName);
        startedAt = System.currentTimeMillis();
        write(0);
    }

    public void delete() {
        if (file == null) {
            return;
        }
        try {
            write((System.currentTimeMillis() - startedAt) * RATE / 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        file = null;
    }

    private void write(long samples) throws IOException {
        int dataSize = (int) (samples * 2);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        byte[] silence = new byte[RATE * 2];
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            for (int left = dataSize; left > 0; left -= silence.length) {
                out.write(silence, 0, Math.min(left, silence.length));
            }
        }
    }
}
