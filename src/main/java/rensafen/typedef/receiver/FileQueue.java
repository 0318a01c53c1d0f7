/*
 * Tracks a batch of files received from one sender: which file is current, batch and current-file
 * sizes, bytes finished, speed and a preview path. Every scalar value lives in a PropertyList
 * keyed by the shared FileQueueDefinition entries, and initialize seeds each key before use. Only
 * that PropertyList is parcelled, so a queue rebuilt from a Parcel keeps its counters but has no
 * file list.
 */
package rensafen.typedef.receiver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import rensafen.typedef.property.PropertyList;
import rensafen.typedef.xmpp.FileInfo;

public class FileQueue implements Parcelable{
    /**
     * Holds all progress state, and is replaced wholesale when read from a Parcel.
     */
    private PropertyList fields = new PropertyList();
    /**
     * Kept only in memory and never written to the Parcel.
     */
    private ArrayList<FileInfo> files;
    public FileQueue() {
        this.initialize();
    }
    
    public FileQueue(Parcel in) {
        // readFromParcel then replaces the list seeded here with the one from the parcel.
        this.initialize();
        this.readFromParcel(in);
    }

    /**
     * Sums the file sizes into the total and starts at index 0; files of 100 and 250 bytes give a
     * total of 350. The list is kept as passed and must not be null, since it is iterated here.
     */
    public FileQueue(String from, ArrayList<FileInfo> files){
        this.initialize();
        this.files = files;
        this.setFrom(from);
        this.setDownloadingIndex(0);
        long totalSize = 0;
        for(FileInfo file : files){
            totalSize += file.getSize();
        }
        this.setTotalSize(totalSize);
    }

    public ArrayList<FileInfo> getFiles() {
        return this.files;
    }

    public FileInfo getDownloadingFile() {
        int index = this.getDownloadingIndex();
        if (this.files == null) {
            // recreated from a parcel: the files list is not available
            return null;
        }
        try {
            // With two files and index 2, get throws and null is returned, so stepping past the
            // last file yields no current file.
            return this.files.get(index);
        } catch (IndexOutOfBoundsException ex) {
            // index past the end of the queue: no file is downloading
        }
        return null;
    }

    public String getFrom() {
        return (String) fields.getPropertyDataValue(FileQueueDefinition.From);
    }

    public boolean setFrom(String from) {
        return fields.setPropertyDataValue(FileQueueDefinition.From, from);
    }

    public int getDownloadingIndex() {
        // The stored value is the Integer seeded by initialize, and the cast unboxes it.
        return (int) fields.getPropertyDataValue(FileQueueDefinition.DownloadingIndex);
    }

    private boolean setDownloadingIndex(int downloadingIndex) {
        return fields.setPropertyDataValue(FileQueueDefinition.DownloadingIndex, downloadingIndex);
    }

    public boolean increaseDownloadingIndex() {
        // No upper bound is checked; getDownloadingFile reports an index past the end as null.
        return this.setDownloadingIndex(this.getDownloadingIndex() + 1);
    }

    public long getTotalSize() {
        return (long) fields.getPropertyDataValue(FileQueueDefinition.TotalSize);
    }

    private boolean setTotalSize(long totalSize) {
        return fields.setPropertyDataValue(FileQueueDefinition.TotalSize, totalSize);
    }

    public long getTotalFinishedSize() {
        return (long) fields.getPropertyDataValue(FileQueueDefinition.TotalFinishedSize);

    }
    
    public String getDownloadPreviewPath(){
        return (String) fields.getPropertyDataValue(FileQueueDefinition.DownloadPreviewPath);
    }

    public boolean setTotalFinishedSize(long finishedSize) {
        return fields.setPropertyDataValue(FileQueueDefinition.TotalFinishedSize, finishedSize);
    }

    public long getCurrentFileSize() {

        return (long) fields.getPropertyDataValue(FileQueueDefinition.CurrentFileSize);
    }

    public boolean setCurrentFileSize(long size) {
        return fields.setPropertyDataValue(FileQueueDefinition.CurrentFileSize, size);
    }

    public long getCurrentFileFinishedSize() {
        return (long) fields.getPropertyDataValue(FileQueueDefinition.CurrentFileFinishedSize);
    }

    
    public boolean setSpeed(long speed) {
        return fields.setPropertyDataValue(FileQueueDefinition.Speed, speed);
    }
    
    public long getSpeed() {
        return (long) fields.getPropertyDataValue(FileQueueDefinition.Speed);
    }
    
    public boolean setCurrentFileFinishedSize(long finishedSize) {
        return fields.setPropertyDataValue(FileQueueDefinition.CurrentFileFinishedSize, finishedSize);
    }
    
    public boolean setDownloadPreviewPath(String downloadPreviewPath){
        return fields.setPropertyDataValue(FileQueueDefinition.DownloadPreviewPath, downloadPreviewPath);
    }
    
    private void initialize() {
        fields.initProperty(FileQueueDefinition.From, null); 
        fields.initProperty(FileQueueDefinition.DownloadingIndex,0);
        // The long casts box each zero as Long, matching the Long types declared for these keys; a
        // plain 0 would box as Integer.
        fields.initProperty(FileQueueDefinition.TotalSize, (long)0);
        fields.initProperty(FileQueueDefinition.TotalFinishedSize, (long)0);
        fields.initProperty(FileQueueDefinition.CurrentFileSize, (long)0);
        fields.initProperty(FileQueueDefinition.CurrentFileFinishedSize, (long)0);
        fields.initProperty(FileQueueDefinition.DownloadPreviewPath, null);
        fields.initProperty(FileQueueDefinition.Speed, (long)0);
        
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public void readFromParcel(Parcel in) {
        // Replaces the whole field list, so every value seeded by initialize gives way to the
        // parcelled ones.
        this.fields = in.readParcelable(PropertyList.class.getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.fields, flags);
    }

    public static final Parcelable.Creator<FileQueue> CREATOR = new Parcelable.Creator<FileQueue>() {
        public FileQueue createFromParcel(Parcel in) {
            return new FileQueue(in);
        }

        public FileQueue[] newArray(int size) {
            return new FileQueue[size];
        }
    };
    

}
