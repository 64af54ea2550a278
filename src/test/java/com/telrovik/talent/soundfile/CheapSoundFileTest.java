/*
 * Builds two MPEG-1 Layer III frames by hand, writes them after four junk bytes to a temporary
 * file, and checks what CheapSoundFile.create parses from it: frame count, sample rate and samples
 * per frame. It then checks that WriteFile from frame 1 reproduces the second frame byte for byte,
 * and that a file with no frame header makes create return null.
 */
package com.telrovik.talent.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class CheapSoundFileTest {

    /**
     * Byte 2 holds the bitrate index, sample-rate index and padding bit. Filling the payload with
     * the length's low byte (417 gives 0xA1, 418 gives 0xA2) makes the two frames' bytes differ.
     */
    private static byte[] frame(int length, int b2) {
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb; // MPEG-1 Layer III
        frame[2] = (byte) b2;
        Arrays.fill(frame, 4, length, (byte) length);
        return frame;
    }

    @Test
    public void readsMpeg1FramesWithPaddingAndCopiesWholeFrames() throws Exception {
        // 128 kbit/s at 44100 Hz: 417 bytes, 418 with the padding bit
        byte[] first = frame(417, 0x90);
        // 0x92 differs from 0x90 only in the padding bit.
        byte[] second = frame(418, 0x92);
        // The leading junk makes the parser skip bytes before the first sync word.
        byte[] junk = "junk".getBytes(StandardCharsets.US_ASCII);
        File in = File.createTempFile("take", ".mp3");
        Files.write(in.toPath(), concat(junk, first, second));

        CheapSoundFile sound = CheapSoundFile.create(in.getPath(), null);
        assertEquals(2, sound.getNumFrames());
        assertEquals(44100, sound.getSampleRate());
        assertEquals(1152, sound.getSamplesPerFrame());
        File out = File.createTempFile("cut", ".mp3");
        sound.WriteFile(out, 1, 5);
        assertArrayEquals(second, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void aFileWithoutFramesIsNotRead() throws Exception {
        File in = File.createTempFile("take", ".mp3");
        Files.write(in.toPath(), "not an mp3 file at all".getBytes(StandardCharsets.US_ASCII));
        assertNull(CheapSoundFile.create(in.getPath(), null));
    }

    /**
     * Grows the result once per part, in order, so no parts gives an empty array.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }
}
