/*
 * Loads the whole file into memory and scans it for Layer III frame headers, recording each
 * frame's offset and length in arrays that grow as needed. Bytes that do not start a valid,
 * complete frame are skipped one at a time. The kept sample rate and samples per frame come from
 * the last frame found. WriteFile later reopens the same file and copies a frame range by those
 * offsets, so the file must not change in between.
 */
package com.telrovik.talent.soundfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads an MP3 (MPEG audio Layer III) file frame by frame from the frame headers, so whole frames
 * can be copied out without decoding.
 */
public class CheapSoundFile {

    public interface ProgressListener {
        /**
         * Returns false to stop reading.
         */
        boolean reportProgress(double fractionComplete);
    }

    // kbit/s by bit rate index, for MPEG-1 and for MPEG-2 / 2.5
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    // Hz by sample rate index, for MPEG-1, MPEG-2 and MPEG-2.5
    private static final int[][] SAMPLE_RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

    private File mInputFile;
    private int mNumFrames;
    /**
     * Start with 64 entries and double when full; only the first mNumFrames entries are valid.
     */
    private int[] mFrameOffsets = new int[64];
    private int[] mFrameLens = new int[64];
    private int mSampleRate;
    private int mSamplesPerFrame;

    /**
     * Returns null when no MP3 frame is found in the file.
     */
    public static CheapSoundFile create(String fileName, ProgressListener progressListener)
            throws FileNotFoundException, IOException {
        CheapSoundFile soundFile = new CheapSoundFile();
        soundFile.readFile(new File(fileName), progressListener);
        return soundFile.mNumFrames > 0 ? soundFile : null;
    }

    private void readFile(File inputFile, ProgressListener progressListener) throws IOException {
        mInputFile = inputFile;
        byte[] data = new byte[(int) inputFile.length()];
        FileInputStream stream = new FileInputStream(inputFile);
        try {
            readFully(stream, data);
        } finally {
            stream.close();
        }

        int pos = 0;
        // Four bytes must remain before a header is read, which keeps readHeader's indexes inside
        // the array.
        while (pos + 4 <= data.length) {
            int[] header = readHeader(data, pos);
            // A header whose frame would run past the end is treated as noise, so a truncated last
            // frame is dropped.
            if (header == null || pos + header[0] > data.length) {
                pos++;
                continue;
            }
            int frameLen = header[0];
            // Overwritten for every frame, so a file with mixed rates keeps the last frame's
            // values.
            mSampleRate = header[1];
            mSamplesPerFrame = header[2];
            if (mNumFrames == mFrameOffsets.length) {
                mFrameOffsets = Arrays.copyOf(mFrameOffsets, mNumFrames * 2);
                mFrameLens = Arrays.copyOf(mFrameLens, mNumFrames * 2);
            }
            mFrameOffsets[mNumFrames] = pos;
            mFrameLens[mNumFrames] = frameLen;
            mNumFrames++;
            // Jumps straight to the next expected header instead of scanning the frame body, so
            // sync-like bytes inside audio data are not read as headers.
            pos += frameLen;
            // Progress is the byte position over the file size; if the listener returns false, the
            // scan stops and the frames found so far are kept.
            if (progressListener != null && !progressListener.reportProgress((double) pos / data.length)) {
                break;
            }
        }
    }

    /**
     * The frame length, sample rate and samples per frame of the Layer III frame header at pos, or
     * null when there is none.
     */
    private static int[] readHeader(byte[] data, int pos) {
        int b1 = data[pos + 1] & 0xff;
        int b2 = data[pos + 2] & 0xff;
        // Checks the eleven sync bits: 0xFF, then the top three bits of the next byte set.
        if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) {
            return null;
        }
        int version = (b1 >> 3) & 3;   // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        int layer = (b1 >> 1) & 3;     // 1 Layer III
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        // Rejects reserved version 1, any layer other than III, bit rate indexes 0 (free) and 15
        // (bad), and reserved rate index 3.
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return null;
        }
        int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        int sampleRate = SAMPLE_RATES[version == 3 ? 0 : version == 2 ? 1 : 2][rateIndex];
        int padding = (b2 >> 1) & 1;
        int samplesPerFrame = version == 3 ? 1152 : 576;
        // For this app's MPEG-2 frames at 16 kbit/s and 16000 Hz, 576 / 8 = 72 and 72 × 16000 /
        // 16000 = 72 bytes, or 73 bytes with padding.
        return new int[]{samplesPerFrame / 8 * bitrate / sampleRate + padding, sampleRate, samplesPerFrame};
    }

    /**
     * Loops because read can return fewer bytes than asked for; reaching the end of the stream
     * early throws.
     */
    private static void readFully(FileInputStream in, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                throw new IOException("file shorter than expected");
            }
            read += n;
        }
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return mSamplesPerFrame;
    }

    /**
     * Copies numFrames whole frames from startFrame on into outputFile.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // Clamps the range to existing frames: startFrame 10 with numFrames 5 in a 12-frame file
        // copies frames 10 and 11. An empty range still creates an empty output file.
        int first = Math.max(0, Math.min(startFrame, mNumFrames));
        int last = Math.max(first, Math.min(startFrame + numFrames, mNumFrames));
        FileInputStream in = new FileInputStream(mInputFile);
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            if (first < last) {
                int start = mFrameOffsets[first];
                // A single read spans from the first frame's start to the last frame's end,
                // including any skipped bytes between frames.
                int length = mFrameOffsets[last - 1] + mFrameLens[last - 1] - start;
                byte[] buffer = new byte[length];
                in.getChannel().position(start);
                readFully(in, buffer);
                for (int i = first; i < last; i++) {
                    // Writes each frame by its own offset and length, so any bytes between frames
                    // in the source are left out.
                    out.write(buffer, mFrameOffsets[i] - start, mFrameLens[i]);
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
