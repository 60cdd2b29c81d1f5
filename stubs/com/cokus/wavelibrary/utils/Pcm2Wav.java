// Stand-in for the wave library's PCM-to-WAV helper: convertAudioFiles(pcm, wav) writes the raw
// PCM s16le 16 kHz mono file behind a 44-byte WAV header.
package com.cokus.wavelibrary.utils;

import com.iflytts.codec.WavHeaderWriter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

public class Pcm2Wav {
    public void convertAudioFiles(String pcmPath, String wavPath) throws IOException {
        try (FileInputStream in = new FileInputStream(pcmPath); RandomAccessFile out = new RandomAccessFile(wavPath, "rw")) {
            out.setLength(0);
            WavHeaderWriter.writeHeader(out, (int) in.getChannel().size(), 1, 16000, 16);
            in.transferTo(Channels.newOutputStream(out.getChannel()));
        }
    }
}
