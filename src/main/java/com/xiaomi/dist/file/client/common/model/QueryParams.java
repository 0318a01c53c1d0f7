/*
 * An immutable request for a paged query: a type, an optional subtype, a start index held as a
 * String, a page size, a sort key and sort type, and a random id. It is filled through Builder and
 * crosses processes as a Parcelable, with writeToParcel and the Parcel constructor sharing one
 * field order. No value is checked anywhere: what the builder holds is what gets sent.
 */
package com.xiaomi.dist.file.client.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public final class QueryParams implements Parcelable {

    private final String type;
    private final String subType;
    /**
     * Kept as a String and never parsed here. It defaults to "1" from the Builder.
     */
    private final String startIndex;
    /**
     * 页包含的文件数
     */
    private final int pageCount;

    private final String sortKey;

    private final int sortType;

    private final String randomId;

    public static final Creator<QueryParams> CREATOR = new Creator<QueryParams>() {
        @Override
        public QueryParams createFromParcel(Parcel in) {
            return new QueryParams(in);
        }

        @Override
        public QueryParams[] newArray(int size) {
            return new QueryParams[size];
        }
    };

    /**
     * This constructor is public, so it can be called directly with a Builder as well as through
     * build(). It copies the builder's values at the time of the call.
     */
    public QueryParams(Builder builder) {
        this.type = builder.type;
        this.subType = builder.subType;
        this.startIndex = builder.startIndex;
        this.pageCount = builder.pageCount;
        this.sortKey = builder.sortKey;
        this.sortType = builder.sortType;
        this.randomId = builder.randomId;
    }

    /**
     * The field order must match writeToParcel: three strings, an int, a string, an int, and a
     * string.
     */
    private QueryParams(Parcel in) {
        this.type = in.readString();
        this.subType = in.readString();
        this.startIndex = in.readString();
        this.pageCount = in.readInt();
        this.sortKey = in.readString();
        this.sortType = in.readInt();
        this.randomId = in.readString();
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getRandomId() {
        return randomId;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getStartIndex() {
        return startIndex;
    }

    public String getSortKey() {
        return sortKey;
    }

    public int getSortType() {
        return sortType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // This order mirrors the Parcel constructor. sortType and randomId come last.
        dest.writeString(this.type);
        dest.writeString(this.subType);
        dest.writeString(this.startIndex);
        dest.writeInt(this.pageCount);
        dest.writeString(this.sortKey);
        dest.writeInt(sortType);
        dest.writeString(randomId);
    }

    @Override
    public String toString() {
        return "QueryParams{" +
                "type=" + type +
                ", subType=" + subType +
                ", startIndex='" + startIndex + '\'' +
                ", pageCount=" + pageCount +
                ", sortKey='" + sortKey +
                ", sortType=" + sortType +
                ", randomId='" + randomId + '\'' +
                '}';
    }

    /**
     * type is fixed when the builder is created, and the other setters chain. For example, new
     * Builder("image").build() gives startIndex "1", pageCount 1 and sortType 0, with subType,
     * sortKey and randomId null.
     */
    public static class Builder {
        private final String type;
        private String subType;
        private String startIndex = "1";
        private int pageCount = 1;
        private String sortKey;
        private int sortType;
        private String randomId;

        public Builder(String type) {
            this.type = type;
        }

        public Builder subType(String subType) {
            this.subType = subType;
            return this;
        }

        public Builder startIndex(String startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        /**
         * The value is stored as given, with no range check, so 0 or a negative size reaches the
         * receiver unchanged.
         */
        public Builder pageCount(int pageCount) {
            this.pageCount = pageCount;
            return this;
        }

        public Builder sortKey(String sortKey) {
            this.sortKey = sortKey;
            return this;
        }

        public Builder sortType(int sortType) {
            this.sortType = sortType;
            return this;
        }

        public Builder randomId(String randomId) {
            this.randomId = randomId;
            return this;
        }

        /**
         * Each call returns a new QueryParams holding the builder's current values.
         */
        public QueryParams build() {
            return new QueryParams(this);
        }
    }
}
