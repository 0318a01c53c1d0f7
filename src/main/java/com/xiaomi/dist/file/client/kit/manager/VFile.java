/*
 * Represents one file or directory on a device, identified by a path and a source device id, and
 * carries the metadata a listing returns. Each remote operation builds an AsyncResult, wraps it in
 * a ResultReceiver from ResultReceiverBuilder, and passes DistClientServiceExecutor a lambda that
 * calls the matching IDistFileClientKit method with fromDeviceId and path. Errors the executor
 * reports go to result.error. copy is the exception: it returns its operation id at once and
 * reports the outcome through a progress listener. list turns the service's batch result into
 * child VFile objects whose paths are joined onto this path. Instances travel between processes as
 * a Parcel, whose field order is fixed by writeToParcel and the Parcel constructor, and can also
 * be Java-serialized.
 */
package com.xiaomi.dist.file.client.kit.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.xiaomi.dist.file.client.common.IDistFileClientKit;
import com.xiaomi.dist.file.client.common.IFileOperationProgressListener;
import com.xiaomi.dist.file.client.common.model.FileExtraAttributes;
import com.xiaomi.dist.file.client.common.model.SmbFile;
import com.xiaomi.dist.file.client.common.model.SmbFileBatchResult;
import com.xiaomi.dist.file.client.common.utils.SmbPathUtil;
import com.xiaomi.dist.file.client.kit.bind.DistClientServiceExecutor;
import com.xiaomi.dist.file.client.kit.constant.ErrorCode;
import com.xiaomi.dist.file.client.kit.result.parse.SmbFileBatchParse;
import com.xiaomi.dist.file.client.kit.result.receiver.ResultReceiverBuilder;
import com.xiaomi.dist.file.client.kit.utils.AsyncResult;
import com.xiaomi.dist.file.client.kit.utils.IdUtils;
import com.xiaomi.dist.file.client.kit.utils.SafeProgressListener;
import com.xiaomi.dist.utils.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 文件封装类
 */
public class VFile implements Parcelable, Serializable {
    private static final String TAG = "VFile";

    /**
     * A fixed serialVersionUID keeps Java deserialization working across builds; changing it makes
     * earlier serialized instances fail to load.
     */
    private static final long serialVersionUID = 8315777367315967177L;

    private static final int READ_ONLY = 0x00000001;

    private static final int HIDDEN = 0x00000002;

    /**
     * Bit mask tested in setAttributes to derive isDirectory; for example attributes 0x11 gives
     * 0x11 & 0x10 = 0x10, which is non-zero, so the entry is a directory.
     */
    private static final int DIRECTORY = 0x00000010;

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the protected Parcel
     * constructor, which must read fields in the order writeToParcel wrote them.
     */
    public static final Creator<VFile> CREATOR = new Creator<VFile>() {
        @Override
        public VFile createFromParcel(Parcel in) {
            return new VFile(in);
        }

        @Override
        public VFile[] newArray(int size) {
            return new VFile[size];
        }
    };

    /**
     * Remote path sent with every service call; both constructors reject null, and children built
     * by SmbFile2VFile get it by joining this path with the entry name.
     */
    private final String path;

    private long fileSize;

    private long createTime;

    private long lastWriteTime;

    private String mimeType;

    private String title;

    private String displayName;

    private int width;

    private int height;

    /**
     * Bit flags from the listing; isDirectory is recomputed from them only in setAttributes, while
     * the Parcel constructor reads the two values separately.
     */
    private int attributes;

    private long lastAccessTime;

    /**
     * The constructors reject null, but setFromDeviceId stores whatever it is given; this id
     * selects the device for every operation and is inherited by listed children.
     */
    private String fromDeviceId;

    private boolean isDirectory;

    private FileExtraAttributes fileExtraAttributes;

    /**
     * Both arguments must be non-null or NullPointerException is thrown; metadata fields keep
     * their zero or null defaults until the setters fill them.
     */
    protected VFile(String path, String fromDeviceId) {
        Objects.requireNonNull(path);
        Objects.requireNonNull(fromDeviceId);
        this.path = path;
        this.fromDeviceId = fromDeviceId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together; a null path or device id in the parcel throws NullPointerException.
     */
    protected VFile(Parcel in) {
        path = Objects.requireNonNull(in.readString());
        fromDeviceId = Objects.requireNonNull(in.readString());
        fileSize = in.readLong();
        createTime = in.readLong();
        lastWriteTime = in.readLong();
        mimeType = in.readString();
        title = in.readString();
        displayName = in.readString();
        width = in.readInt();
        height = in.readInt();
        attributes = in.readInt();
        lastAccessTime = in.readLong();
        isDirectory = in.readByte() != 0;
        fileExtraAttributes = in.readParcelable(FileExtraAttributes.class.getClassLoader());
    }

    /**
     * list
     *
     * @return List of VFile objects
     */
    public AsyncResult<List<VFile>> list() {
        // The path is passed through SmbPathUtil.replaceSensitiveInfo before logging, and the
        // other path logs in this class do the same.
        Log.d(TAG, "list: path = " + SmbPathUtil.replaceSensitiveInfo(path));
        // The returned result is filled later by the receiver that executeListOperation builds,
        // with entries converted into children of this path.
        return executeListOperation(((iDistFileClientKit, receiver) ->
                iDistFileClientKit.list(fromDeviceId, path, receiver)));
    }

    /**
     * mkdir
     *
     * @param newName newName
     * @return result
     */
    public AsyncResult<Integer> mkdir(String newName) {
        Log.d(TAG, "mkdir");
        // A null name throws here, before invalidName runs, so for mkdir only an empty name
        // reaches the 1203 branch, which returns an already failed result without calling the
        // service.
        Objects.requireNonNull(newName);
        AsyncResult<Integer> result = new AsyncResult<>();
        if (invalidName(newName)) {
            result.error(1203, ErrorCode.getMessage(1203));
            return result;
        }
        // The new directory's path is this path plus File.separator plus the name; for example
        // "share/docs" and "a" give "share/docs/a".
        return executeIntegerOperation("mkdir",
            (iDistFileClientKit, receiver) -> iDistFileClientKit.mkdir(fromDeviceId,
                path + File.separator + newName, receiver));
    }

    /**
     * rmdir
     *
     * @return result
     */
    public AsyncResult<Integer> rmdir() {
        Log.d(TAG, "rmdir");
        return executeIntegerOperation("rmdir", (iDistFileClientKit, receiver) ->
            iDistFileClientKit.removeDirectory(fromDeviceId, path, receiver));
    }

    /**
     * delete
     *
     * @return result
     */
    public AsyncResult<Integer> delete() {
        Log.d(TAG, "delete");
        return executeIntegerOperation("delete", (iDistFileClientKit, receiver) ->
            iDistFileClientKit.delete(fromDeviceId, path, receiver));
    }

    /**
     * copy
     *
     * @param destFile destFile
     * @param callback callback
     * @return copyId
     */
    public AsyncResult<String> copy(VFile destFile, IFileOperationProgressListener.Stub callback) {
        Log.d(TAG, "copy");
        AsyncResult<String> result = new AsyncResult<>();
        // The id is generated locally and set as the result's success value before the service is
        // called, so the caller has it for cancelCopy and for matching progress events; the copy's
        // real outcome arrives only through the listener.
        String copyId = IdUtils.generateOperationId();
        result.success(copyId);
        SafeProgressListener safeProgressListener = new SafeProgressListener(callback);
        // The raw callback goes to the service, while the SafeProgressListener wrapper is used
        // only in the executor's failure callback, which reports onFinish with the same copyId and
        // the error.
        DistClientServiceExecutor.getInstance().execute(
            iDistFileClientKit ->
                iDistFileClientKit.copy(fromDeviceId, copyId, path, destFile.getPath(), callback),
            (errorCode, errorMsg) -> safeProgressListener.onFinish(copyId, errorCode, errorMsg)
        );
        return result;
    }

    /**
     * cancelCopy
     *
     * @param copyId copyId
     */
    public void cancelCopy(String copyId) {
        Log.d(TAG, "cancelCopy, copyId = " + copyId);
        // Nothing reports back from this call: the executor is given no receiver and no failure
        // callback.
        DistClientServiceExecutor.getInstance().execute(
            iDistFileClientKit -> iDistFileClientKit.cancelCopy(fromDeviceId, copyId));
    }

    /**
     * rename
     *
     * @param newName newName
     * @return result
     */
    public AsyncResult<Integer> rename(String newName) {
        Log.d(TAG, "rename");
        AsyncResult<Integer> f = new AsyncResult<>();
        // Unlike mkdir, a null name is not thrown on here; both null and empty return an already
        // failed result with code 1203.
        if (invalidName(newName)) {
            f.error(1203, ErrorCode.getMessage(1203));
            return f;
        }
        // The new path keeps everything up to and including the last separator and appends the new
        // name; "share/docs/a.txt" with "b.txt" gives "share/docs/b.txt", and a path with no
        // separator gives lastIndexOf -1, so the new path is just the name.
        int findIndex = path.lastIndexOf(File.separator);
        String newPath = path.substring(0, findIndex + 1) + newName;
        Log.d(TAG, "rename path = " + SmbPathUtil.replaceSensitiveInfo(path) +
            ", newPath: " + SmbPathUtil.replaceSensitiveInfo(newPath));
        return executeIntegerOperation("rename", (iDistFileClientKit, receiver) ->
            iDistFileClientKit.rename(fromDeviceId, path, newPath, receiver));
    }

    /**
     * move
     *
     * @param destFile destFile
     * @return result
     */
    public AsyncResult<Integer> move(VFile destFile) {
        Log.d(TAG, "move");
        // Only this file's fromDeviceId is sent; destFile contributes its path alone.
        return executeIntegerOperation("move", (iDistFileClientKit, receiver) ->
            iDistFileClientKit.move(fromDeviceId, path, destFile.getPath(), receiver));
    }

    /**
     * exists
     *
     * @return result
     */
    public AsyncResult<Integer> exists() {
        Log.d(TAG, "exists");
        return executeIntegerOperation("exists", (iDistFileClientKit, receiver) ->
            iDistFileClientKit.exists(fromDeviceId, path, receiver));
    }

    /**
     * getMd5
     *
     * @return result
     */
    public AsyncResult<String> getMd5() {
        Log.d(TAG, "getMd5");
        return executeStringOperation("getMd5", (iDistFileClientKit, receiver) ->
            iDistFileClientKit.getMd5(fromDeviceId, path, receiver));
    }

    /**
     * getMediaURL
     *
     * @return result
     */
    public AsyncResult<String> getMediaURL() {
        Log.d(TAG, "getMediaURL");
        return executeStringOperation("", (iDistFileClientKit, receiver) ->
            iDistFileClientKit.getMediaURL(fromDeviceId, path, receiver));
    }

    /**
     * getThumbnail
     *
     * @param width width
     * @param height height
     * @return result
     */
    public AsyncResult<String> getThumbnail(int width, int height) {
        // These width and height parameters shadow the fields, so the requested thumbnail size
        // goes to the service and the stored dimensions are left untouched.
        return executeStringOperation("getThumbnail", (iDistFileClientKit, receiver) ->
            iDistFileClientKit.getThumbnail(fromDeviceId, path, width, height, receiver));
    }

    /**
     * The receiver parses a batch result with SmbFileBatchParse, using convertSmbFileList to turn
     * it into VFile objects under this path; if the executor fails, it reports the error directly
     * to result.error.
     */
    private AsyncResult<List<VFile>> executeListOperation(
        DistClientServiceExecutor.ServiceOperationWithReceiver<IDistFileClientKit> operation) {
        AsyncResult<List<VFile>> result = new AsyncResult<>();
        ResultReceiver receiver = ResultReceiverBuilder.buildCustomReceiver(result,
            new SmbFileBatchParse(this::convertSmbFileList), "list");
        DistClientServiceExecutor.getInstance().execute(operation, receiver, result::error);
        return result;
    }

    /**
     * The action string labels the operation for the receiver builder, and the receiver decodes
     * the service's reply as an Integer.
     */
    private AsyncResult<Integer> executeIntegerOperation(String action,
        DistClientServiceExecutor.ServiceOperationWithReceiver<IDistFileClientKit> operation) {
        AsyncResult<Integer> result = new AsyncResult<>();
        ResultReceiver receiver =
            ResultReceiverBuilder.buildObjectReceiver(result, Integer.class, action);
        DistClientServiceExecutor.getInstance().execute(operation, receiver, result::error);
        return result;
    }

    /**
     * Same flow as executeIntegerOperation, except the receiver decodes the reply as a String.
     */
    private AsyncResult<String> executeStringOperation(String action,
        DistClientServiceExecutor.ServiceOperationWithReceiver<IDistFileClientKit> operation) {
        AsyncResult<String> result = new AsyncResult<>();
        ResultReceiver receiver =
            ResultReceiverBuilder.buildObjectReceiver(result, String.class, action);
        DistClientServiceExecutor.getInstance().execute(operation, receiver, result::error);
        return result;
    }

    /**
     * Keeps the service's order of entries and gives an empty list for an empty batch; each child
     * takes its path from this VFile's path.
     */
    private List<VFile> convertSmbFileList(SmbFileBatchResult smbFileBatchResult) {
        List<VFile> list = new ArrayList<>();
        for (SmbFile smbFile : smbFileBatchResult.getFileList()) {
            list.add(SmbFile2VFile(smbFile, path));
        }
        return list;
    }

    /**
     * Only null and empty count as invalid; names containing separators or made of spaces pass.
     */
    private boolean invalidName(String newName) {
        return newName == null || newName.isEmpty();
    }

    /**
     * get path
     *
     * @return String
     */
    public String getPath() {
        return path;
    }

    /**
     * get fileSize
     *
     * @return long
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * set fileSize
     *
     * @param fileSize fileSize
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * get createTime
     *
     * @return long
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * set createTime
     *
     * @param createTime createTime
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * get lastWriteTime
     *
     * @return lastWriteTime
     */
    public long getLastWriteTime() {
        return lastWriteTime;
    }

    /**
     * set lastWriteTime
     *
     * @param lastWriteTime lastWriteTime
     */
    public void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    /**
     * get mimeType
     *
     * @return mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * set mimeType
     *
     * @param mimeType mimeType
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * get title
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * set title
     *
     * @param title title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * get displayName
     *
     * @return displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * set displayName
     *
     * @param displayName displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * get width
     *
     * @return int
     */
    public int getWidth() {
        return width;
    }

    /**
     * set width
     *
     * @param width width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * get height
     *
     * @return int
     */
    public int getHeight() {
        return height;
    }

    /**
     * set height
     *
     * @param height height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * get attributes
     *
     * @return int
     */
    public int getAttributes() {
        return attributes;
    }

    /**
     * set attributes
     *
     * @param attributes attributes
     */
    public void setAttributes(int attributes) {
        this.attributes = attributes;
        // Keeps isDirectory consistent with the DIRECTORY bit, so attributes should be changed
        // through this setter rather than set directly.
        isDirectory = (DIRECTORY & attributes) != 0;
    }

    /**
     * get lastAccessTime
     *
     * @return long
     */
    public long getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * set lastAccessTime
     *
     * @param lastAccessTime lastAccessTime
     */
    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public String getFromDeviceId() {
        return fromDeviceId;
    }

    public void setFromDeviceId(String fromDeviceId) {
        this.fromDeviceId = fromDeviceId;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public FileExtraAttributes getFileExtraAttributes() {
        return fileExtraAttributes;
    }

    public void setFileExtraAttributes(FileExtraAttributes fileExtraAttributes) {
        this.fileExtraAttributes = fileExtraAttributes;
    }

    /**
     * The entry's path is treated as a name relative to the parent; "share" and "x.jpg" give
     * "share/x.jpg", and an empty parent leaves "x.jpg" alone. Title and display name are both set
     * to that relative name, and setAttributes also derives isDirectory.
     */
    private VFile SmbFile2VFile(SmbFile smbFile, String path) {
        String absPath;
        if (!Objects.equals(path, "")) {
            absPath = path + File.separator + smbFile.getPath();
        } else {
            absPath = smbFile.getPath();
        }
        VFile result = new VFile(absPath, fromDeviceId);
        result.setFileSize(smbFile.getFileSize());
        result.setCreateTime(smbFile.getCreateTime());
        result.setLastWriteTime(smbFile.getLastWriteTime());
        result.setMimeType(smbFile.getMimeType());
        result.setTitle(smbFile.getPath());
        result.setDisplayName(smbFile.getPath());
        result.setWidth(smbFile.getWidth());
        result.setHeight(smbFile.getHeight());
        result.setAttributes(smbFile.getAttributes());
        result.setLastAccessTime(smbFile.getLastAccessTime());
        result.setFileExtraAttributes(smbFile.getFileExtraAttributes());
        return result;
    }

    @Override
    public String toString() {
        // Lists every field, including isDirectory as a quoted value.
        return "VFile{" +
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
            ", fromDeviceId='" + fromDeviceId + '\'' +
            ", isDirectory='" + isDirectory + '\'' +
            ", fileExtraAttributes=" + fileExtraAttributes +
            '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor; a new field has to be
        // added at the same position in both.
        dest.writeString(path);
        dest.writeString(fromDeviceId);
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
        // The boolean is stored as a byte, 1 or 0, because the constructor reads it back with
        // readByte and compares it to 0.
        dest.writeByte((byte) (isDirectory ? 1 : 0));
        dest.writeParcelable(fileExtraAttributes, flags);
    }
}
