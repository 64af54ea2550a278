package com.telrovik.talent.record;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Works out how many seconds can still be recorded at the set bit rate: from the free space of the
 * external storage that holds the record dir, or from the file size limit when one is set and it
 * is the lower of the two.
 */
public class RemainingTimeCalculator {

    private int mBitRate;
    private File mFile;
    private long mMaxBytes;
    /**
     * 2 means disk space is the lower limit.
     */
    private int mCurrentLowerLimit = 2;

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public void setFileSizeLimit(File file, long maxBytes) {
        mFile = file;
        mMaxBytes = maxBytes;
    }

    public void reset() {
        mFile = null;
        mCurrentLowerLimit = 2;
    }

    public boolean diskSpaceAvailable() {
        // One block is kept back, as timeRemaining does.
        return statFs().getAvailableBlocksLong() > 1;
    }

    /**
     * 1 when the file size limit is the lower limit, 2 when the disk space is.
     */
    public int currentLowerLimit() {
        return mCurrentLowerLimit;
    }

    public long timeRemaining() {
        StatFs fs = statFs();
        // One free block is kept back. For example, 1001 blocks of 4096 bytes at 16000 bit/s give
        // 1000 × 4096 × 8 / 16000 = 2048 s. mBitRate must be set to a non-zero value first.
        long diskSeconds = Math.max(0, fs.getAvailableBlocksLong() - 1) * fs.getBlockSizeLong() * 8 / mBitRate;
        mCurrentLowerLimit = 2;
        if (mFile == null) {
            return diskSeconds;
        }
        // A file already over the limit gives 0 s.
        long fileSeconds = Math.max(0, mMaxBytes - mFile.length()) * 8 / mBitRate;
        if (fileSeconds < diskSeconds) {
            mCurrentLowerLimit = 1;
            return fileSeconds;
        }
        return diskSeconds;
    }

    private StatFs statFs() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath());
    }
}
