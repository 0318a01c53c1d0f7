/*
 * Immutable description of one file entry (path, size, timestamps, type, title, display name,
 * dimensions, attribute bits and extra attributes) that can cross process boundaries as a
 * Parcelable. Instances come either from the nested Builder, which copies its fields into the
 * private constructor, or from CREATOR, which rebuilds them from a Parcel. writeToParcel and the
 * Parcel constructor must handle the twelve fields in exactly the same order and with the same
 * types, because a Parcel carries no field names.
 */
package com.xiaomi.dist.file.client.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Smb文件
 *
 */
public final class SmbFile implements Parcelable {
    /**
     * Parcel readers such as createTypedArrayList use CREATOR to rebuild instances; newArray only
     * allocates an array of nulls for the framework to fill.
     */
    public static final Creator<SmbFile> CREATOR = new Creator<SmbFile>() {
        @Override
        public SmbFile createFromParcel(Parcel in) {
            return new SmbFile(in);
        }

        @Override
        public SmbFile[] newArray(int size) {
            return new SmbFile[size];
        }
    };
    /**
     * 文件路径
     */
    private final String path;
    /**
     * 文件大小
     */
    private final long fileSize;
    /**
     * 文件创建时间
     */
    private final long createTime;
    /**
     * 上次写时间
     */
    private final long lastWriteTime;
    /**
     * 媒体类型
     */
    private final String mimeType;
    /**
     * 文件标题
     */
    private final String title;
    /**
     * 显示名
     */
    private final String displayName;
    /**
     * 宽度
     */
    private final int width;
    /**
     * 高度
     */
    private final int height;
    /**
     * 文件属性
     */
    private final int attributes;
    /**
     * 上次访问时间
     */
    private final long lastAccessTime;
    /**
     * 文件扩展属性
     */
    private final FileExtraAttributes fileExtraAttributes;

    /**
     * Copies every Builder field as-is with no checks, so unset strings stay null and unset
     * numbers stay 0.
     */
    private SmbFile(Builder builder) {
        this.path = builder.path;
        this.fileSize = builder.fileSize;
        this.createTime = builder.createTime;
        this.lastWriteTime = builder.lastWriteTime;
        this.mimeType = builder.mimeType;
        this.title = builder.title;
        this.displayName = builder.displayName;
        this.width = builder.width;
        this.height = builder.height;
        this.attributes = builder.attributes;
        this.lastAccessTime = builder.lastAccessTime;
        this.fileExtraAttributes = builder.fileExtraAttributes;
    }

    /**
     * Reads fields in the order writeToParcel writes them. path and displayName must be non-null
     * here, so a parcel written from an instance built without them throws NullPointerException
     * when it is read. mimeType, title and fileExtraAttributes may come back null.
     */
    private SmbFile(Parcel in) {
        path = Objects.requireNonNull(in.readString());
        fileSize = in.readLong();
        createTime = in.readLong();
        lastWriteTime = in.readLong();
        mimeType = in.readString();
        title = in.readString();
        displayName = Objects.requireNonNull(in.readString());
        width = in.readInt();
        height = in.readInt();
        attributes = in.readInt();
        lastAccessTime = in.readLong();
        // Passing the class loader of FileExtraAttributes lets readParcelable resolve the nested
        // object's class when it rebuilds it.
        fileExtraAttributes = in.readParcelable(FileExtraAttributes.class.getClassLoader());
    }

    public String getPath() {
        return path;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAttributes() {
        return attributes;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public FileExtraAttributes getFileExtraAttributes() {
        return fileExtraAttributes;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the wire format. Adding, removing or reordering a field here requires
        // the same change in the Parcel constructor.
        dest.writeString(path);
        dest.writeLong(fileSize);
        dest.writeLong(createTime);
        dest.writeLong(lastWriteTime);
        dest.writeString(mimeType);
        dest.writeString(title);
        dest.writeString(displayName);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(attributes);
        dest.writeLong(lastAccessTime);
        // flags is forwarded so the nested parcelable is written with the same flags as this
        // object.
        dest.writeParcelable(fileExtraAttributes, flags);
    }

    @Override
    public String toString() {
        return "SmbFile{" +
                "path='" + path + '\'' +
                ", fileSize=" + fileSize +
                ", createTime=" + createTime +
                ", lastWriteTime=" + lastWriteTime +
                ", mimeType='" + mimeType + '\'' +
                ", title='" + title + '\'' +
                ", displayName='" + displayName + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", attributes=" + attributes +
                ", lastAccessTime=" + lastAccessTime +
                ", fileExtraAttributes=" + fileExtraAttributes +
                '}';
    }

    /**
     * Fluent builder: each setter stores its value and returns this so calls can be chained.
     * Nothing is validated, so path and displayName must be set before the result is parceled.
     * build can be called more than once, and each call makes a new SmbFile from the current
     * values.
     */
    public static class Builder {
        private String path;
        private long fileSize;
        private long createTime;
        private long lastWriteTime;
        private String mimeType;
        private String title;
        private String displayName;
        private int width;
        private int height;
        private int attributes;
        private long lastAccessTime;
        private FileExtraAttributes fileExtraAttributes;

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setCreateTime(long createTime) {
            this.createTime = createTime;
            return this;
        }

        public Builder setLastWriteTime(long lastWriteTime) {
            this.lastWriteTime = lastWriteTime;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setAttributes(int attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder setLastAccessTime(long lastAccessTime) {
            this.lastAccessTime = lastAccessTime;
            return this;
        }

        public Builder setFileExtraAttributes(FileExtraAttributes fileExtraAttributes) {
            this.fileExtraAttributes = fileExtraAttributes;
            return this;
        }

        public SmbFile build() {
            return new SmbFile(this);
        }
    }
}
