/*
 * A search request made of a search key, a scope, a start index held as a String, a page size, a
 * sort key and sort type, and a random id. It is built through Builder and sent across processes
 * as a Parcelable. Through the SerializedName annotations, Gson maps each field to a snake_case
 * JSON key. Of these fields, only randomId can still be changed after build, through setRandomId.
 */
package com.xiaomi.dist.file.client.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public final class SearchParams implements Parcelable {

    /**
     * Gson reads and writes the JSON key given here, so renaming the Java field leaves the JSON
     * unchanged, but editing the string changes the wire format.
     */
    @SerializedName("search_key")
    private final String searchKey;
    @SerializedName("search_scope")
    private final int searchScope;
    @SerializedName("start_index")
    private final String startIndex;
    /**
     * 页包含的文件数
     */
    @SerializedName("page_count")
    private final int pageCount;
    @SerializedName("sort_key")
    private final String sortKey;
    @SerializedName("sort_type")
    private final int sortType;
    /**
     * This is the only non-final field, so code can attach or replace the id after construction.
     */
    @SerializedName("random_id")
    private String randomId;

    public static final Creator<SearchParams> CREATOR = new Creator<SearchParams>() {
        @Override
        public SearchParams createFromParcel(Parcel in) {
            return new SearchParams(in);
        }

        @Override
        public SearchParams[] newArray(int size) {
            return new SearchParams[size];
        }
    };

    /**
     * Being private, this constructor can only be reached through Builder.build().
     */
    private SearchParams(Builder builder) {
        this.searchKey = builder.searchKey;
        this.searchScope = builder.searchScope;
        this.startIndex = builder.startIndex;
        this.pageCount = builder.pageCount;
        this.sortKey = builder.sortKey;
        this.sortType = builder.sortType;
        this.randomId = builder.randomId;
    }

    /**
     * Reads in the order writeToParcel writes: a string, an int, a string, an int, a string, an
     * int, and a string.
     */
    private SearchParams(Parcel in) {
        this.searchKey = in.readString();
        this.searchScope = in.readInt();
        this.startIndex = in.readString();
        this.pageCount = in.readInt();
        this.sortKey = in.readString();
        this.sortType = in.readInt();
        this.randomId = in.readString();
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public int getSearchScope() {
        return searchScope;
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

    public String getRandomId() {
        return randomId;
    }

    /**
     * Changes this instance in place. The new value appears in later Parcel writes and in Gson
     * output.
     */
    public void setRandomId(String randomId) {
        this.randomId = randomId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // This order must stay in step with the Parcel constructor.
        dest.writeString(this.searchKey);
        dest.writeInt(this.searchScope);
        dest.writeString(this.startIndex);
        dest.writeInt(this.pageCount);
        dest.writeString(this.sortKey);
        dest.writeInt(sortType);
        dest.writeString(randomId);
    }

    @Override
    public String toString() {
        return "SearchParams{" +
                "searchKey='" + searchKey + '\'' +
                ", searchScope=" + searchScope +
                ", startIndex='" + startIndex + '\'' +
                ", pageCount=" + pageCount +
                ", sortKey='" + sortKey +
                ", sortType=" + sortType +
                ", randomId='" + randomId + '\'' +
                '}';
    }

    /**
     * searchKey is set once in the constructor and is not checked for null. The defaults are scope
     * 0, startIndex "1", pageCount 1 and sortType 0. For example, new Builder("report").build()
     * carries those values, with sortKey and randomId null.
     */
    public static class Builder {
        private final String searchKey;
        private int searchScope = 0;
        private String startIndex = "1";
        private int pageCount = 1;
        private String sortKey;
        private int sortType;
        private String randomId;

        public Builder(String searchKey) {
            this.searchKey = searchKey;
        }

        public Builder searchScope(int searchScope) {
            this.searchScope = searchScope;
            return this;
        }

        /**
         * Stored as a String without parsing or validation.
         */
        public Builder startIndex(String startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        /**
         * Stored as given, with no range check.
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
         * Each call creates a new SearchParams, so later builder changes do not affect instances
         * that were already built.
         */
        public SearchParams build() {
            return new SearchParams(this);
        }
    }
}
