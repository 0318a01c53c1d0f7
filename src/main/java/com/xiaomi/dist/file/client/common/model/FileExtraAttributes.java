/*
 * A mutable holder for extra data about one file: a relevance score, highlight index arrays for
 * the title and for a text chunk, the chunk text itself, a thumbnail path and a file type string.
 * It can travel over a Parcel or through Java serialization. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.xiaomi.dist.file.client.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Arrays;

public class FileExtraAttributes implements Parcelable, Serializable {
    /**
     * A fixed serialVersionUID keeps Java-serialized data readable while the fields stay
     * compatible. Changing this value makes old serialized instances fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 660475233889911099L;

    private float relevantScore;
    /**
     * May be null. A null array is written as null and read back as null.
     */
    private int[] highlightTitleIndex;
    private String chunkText;
    //关键词在chunkText中的偏移量
    private int[] highlightChunkIndex;
    //缩略图路径
    private String thumbnailPath;
    //文件大类型
    private String fileType;

    public FileExtraAttributes() {
    }

    public float getRelevantScore() {
        return relevantScore;
    }

    public void setRelevantScore(float relevantScore) {
        this.relevantScore = relevantScore;

    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getHighlightTitleIndex() {
        return this.highlightTitleIndex;
    }

    public void setHighlightTitleIndex(int[] highlightTitleIndex) {
        this.highlightTitleIndex = highlightTitleIndex;
    }

    public String getChunkText() {
        return this.chunkText;
    }

    public void setChunkText(String chunkText) {
        this.chunkText = chunkText;
    }

    public int[] getHighlightChunkIndex() {
        return this.highlightChunkIndex;
    }

    public void setHighlightChunkIndex(int[] highlightChunkIndex) {
        this.highlightChunkIndex = highlightChunkIndex;
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getFileType() {
        return this.fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the exact order written: a float, an int array, a string, an int array, a string,
     * and a string. Null arrays and null strings come back as null.
     */
    protected FileExtraAttributes(Parcel in) {
        this.relevantScore = in.readFloat();
        this.highlightTitleIndex = in.createIntArray();
        this.chunkText = in.readString();
        this.highlightChunkIndex = in.createIntArray();
        this.thumbnailPath = in.readString();
        this.fileType =  in.readString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeFloat(this.relevantScore);
        dest.writeIntArray(this.highlightTitleIndex);
        dest.writeString(this.chunkText);
        dest.writeIntArray(this.highlightChunkIndex);
        dest.writeString(this.thumbnailPath);
        dest.writeString(this.fileType);
    }

    public static final Creator<FileExtraAttributes> CREATOR = new Creator<FileExtraAttributes>() {
        @Override
        public FileExtraAttributes createFromParcel(Parcel in) {
            return new FileExtraAttributes(in);
        }

        @Override
        public FileExtraAttributes[] newArray(int size) {
            return new FileExtraAttributes[size];
        }
    };


    /**
     * Arrays.toString prints the array contents, or "null" for a missing array, rather than the
     * array's identity hash.
     */
    @Override
    public String toString() {
        return " FileExtraAttributes{" +
                "relevantScore=" + relevantScore +
                ", highlightTitleIndex=" + Arrays.toString(highlightTitleIndex) +
                ", chunkText='" + chunkText + '\'' +
                ", highlightChunkIndex=" + Arrays.toString(highlightChunkIndex) +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", fileType='" + fileType + '\'' +
                '}';
    }
}
