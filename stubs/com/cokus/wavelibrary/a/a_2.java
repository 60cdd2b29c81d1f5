// Stand-in for the wave library's PCM-to-WAV helper (scrambled name): a(pcm, wav) writes the raw
// PCM s16le 16 kHz mono file behind a 44-byte WAV header.
package com.cokus.wavelibrary.a;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class a_2 {
    private static final int RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;

    public void a(String pcmPath, String wavPath) throws IOException {
        try (FileInputStream in = new FileInputStream(pcmPath); OutputStream out = new FileOutputStream(wavPath)) {
            long dataLength = in.getChannel().size();
            out.write(header(dataLength));
            in.transferTo(out);
        }
    }

    static byte[] header(long dataLength) {
        int byteRate = RATE * CHANNELS * BITS / 8;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (dataLength + 36)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS)
                .putInt(RATE).putInt(byteRate).putShort((short) (CHANNELS * BITS / 8)).putShort((short) BITS);
        b.put("data".getBytes()).putInt((int) dataLength);
        return b.array();
    }
}
