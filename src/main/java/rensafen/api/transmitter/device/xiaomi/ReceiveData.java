/*
 * Tracks progress of a transfer made of several files: the bytes sent so far, the current and
 * previous file names, and a speed and remaining-time estimate refreshed by record. It is
 * Parcelable, so a snapshot can cross process or component boundaries. Callers add byte counts
 * through setCurrentBytes and call record periodically to update the estimates, and reset clears
 * the counters between transfers.
 */
package rensafen.api.transmitter.device.xiaomi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ReceiveData implements Parcelable {
    private String mCurrentFile = "";
    private String mLatestFile = "";
    private long mTotalBytes;
    private long mSentBytes;
    private long mUsedTime;
    private long mRemainTime;
    private long mSpeed;

    /**
     * Wall-clock time of the last record call in milliseconds; 0 means no baseline has been taken
     * yet.
     */
    private long mRecordTime;
    /**
     * Value of mSentBytes at the last record call, used as the start of the next speed window.
     */
    private long mLastRecordBytes;

    public ReceiveData() {
    }

    private ReceiveData(Parcel src) {
        readFromParcel(src);
    }

    public void setTotalBytes(long totalBytes) {
        this.mTotalBytes = totalBytes;
    }

    public long getTotalBytes() {
        return this.mTotalBytes;
    }

    /**
     * sentBytes is an increment, added to the running total; setSentBytes replaces the total
     * instead. When the file name changes away from a non-empty name, the old name moves to
     * mLatestFile.
     */
    public void setCurrentBytes(String currentFile, long sentBytes) {
        if (!(TextUtils.isEmpty(mCurrentFile)) && !(TextUtils.equals(currentFile, mCurrentFile)))
            mLatestFile = mCurrentFile;

        mCurrentFile = currentFile;
        mSentBytes += sentBytes;
    }

    /**
     * mLatestFile, mUsedTime and mRemainTime are left as they are. Because mRecordTime returns to
     * 0, the next record call starts a fresh baseline.
     */
    public void reset() {
        mCurrentFile = "";
        mTotalBytes = 0;
        mSentBytes = 0;
        mSpeed = 0;
        mLastRecordBytes = 0;
        mRecordTime = 0;
    }
    public long getSentBytes() {
        return this.mSentBytes;
    }

    public void setSentBytes(long sentBytes) {
        this.mSentBytes = sentBytes;
    }

    public long getSpeed() {
        return this.mSpeed;
    }

    /**
     * Elapsed time plus the estimated time left, both in milliseconds.
     */
    public long getTotalTime() {
        return mRemainTime + mUsedTime;
    }

    public long getRemainTime() {
        return this.mRemainTime;
    }

    public void record() {
        long cur = System.currentTimeMillis();
        long deltatime = cur - this.mRecordTime;
        // On the first call after construction or reset, only a baseline is taken and the time
        // estimates are cleared.
        if (this.mRecordTime == 0) {
            this.mUsedTime = 0;
            this.mRemainTime = 0;
        }

        if ((this.mRecordTime > 0) && (deltatime > 0)) {
            // Integer division runs before the multiply, giving bytes per second in whole
            // thousands. For example, 5000 bytes over 2000 ms gives 5000/2000=2, then 2000. If
            // fewer bytes than elapsed milliseconds were sent, the result is 0, and the speed and
            // remaining time keep their previous values.
            long newspeed = (this.mSentBytes - this.mLastRecordBytes) / deltatime * 1000;
            if (newspeed > 0) {
                this.mSpeed = newspeed;
                // Remaining time in milliseconds. For example, 10000 total, 5000 sent and a speed
                // of 2000 give 5000/2000=2, then 2000 ms.
                this.mRemainTime = (this.mTotalBytes - this.mSentBytes) / mSpeed * 1000;
            }
            this.mUsedTime += deltatime;
        }

        this.mLastRecordBytes = this.mSentBytes;
        this.mRecordTime = System.currentTimeMillis();
    }

    public String getCurrentFile() {
        return mCurrentFile;
    }

    public String getLatestFile() {
        return mLatestFile; 
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match readFromParcel exactly. mLatestFile and the record baseline
     * are not sent, so a copy rebuilt from a parcel starts with an empty latest file and no
     * baseline.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCurrentFile);
        out.writeLong(this.mTotalBytes);
        out.writeLong(this.mSentBytes);
        out.writeLong(this.mSpeed);
        out.writeLong(this.mUsedTime);
        out.writeLong(this.mRemainTime);
    }

    public void readFromParcel(Parcel src) {
        mCurrentFile = src.readString();
        this.mTotalBytes = src.readLong();
        this.mSentBytes = src.readLong();
        this.mSpeed = src.readLong();
        this.mUsedTime = src.readLong();
        this.mRemainTime = src.readLong();
    }

    public static final Parcelable.Creator<ReceiveData> CREATOR = new Parcelable.Creator<ReceiveData>() {
        @Override
        public ReceiveData createFromParcel(final Parcel in) {
            return new ReceiveData(in);
        }

        @Override
        public ReceiveData[] newArray(final int size) {
            return new ReceiveData[size];
        }
    };
}
