package com.xiaomi.dist.file.client.common;

import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import com.xiaomi.dist.file.client.common.IConnectionListener;
import com.xiaomi.dist.file.client.common.IDeviceStateListener;
import com.xiaomi.dist.file.client.common.IFileOperationProgressListener;
import com.xiaomi.dist.file.client.common.model.DeviceFilter;
import com.xiaomi.dist.file.client.common.model.QueryParams;
import com.xiaomi.dist.file.client.common.model.SearchParams;

// The dist file service. Results come back through the ResultReceiver as a Bundle with "code",
// "message" and "data"; transfers report through IFileOperationProgressListener.
interface IDistFileClientKit {
    void addDeviceStateListener(in DeviceFilter deviceFilter, IDeviceStateListener listener);

    void removeDeviceStateListener(IDeviceStateListener listener);

    void getDeviceList(in DeviceFilter deviceFilter, in ResultReceiver receiver);

    void getSharePathInfo(String deviceId, in ResultReceiver receiver);

    void connect(String deviceId, IConnectionListener listener);

    void disconnect(String deviceId);

    void upload(String deviceId, String operationId, in ParcelFileDescriptor srcPfd, String destFullPath,
            long position, IFileOperationProgressListener listener, int maxRetryTimes);

    void cancelUpload(String deviceId, String operationId);

    void download(String deviceId, String operationId, in ParcelFileDescriptor destPfd, String srcPath,
            long position, IFileOperationProgressListener listener, int maxRetryTimes);

    void cancelDownload(String deviceId, String operationId);

    void search(String deviceId, in SearchParams searchParams, in ResultReceiver receiver);

    void queryTypeDbPage(String deviceId, in QueryParams params, in ResultReceiver receiver);

    void list(String deviceId, String path, in ResultReceiver receiver);

    void mkdir(String deviceId, String path, in ResultReceiver receiver);

    void removeDirectory(String deviceId, String path, in ResultReceiver receiver);

    void delete(String deviceId, String path, in ResultReceiver receiver);

    void copy(String deviceId, String copyId, String srcPath, String destPath,
            IFileOperationProgressListener listener);

    void cancelCopy(String deviceId, String copyId);

    void rename(String deviceId, String path, String newPath, in ResultReceiver receiver);

    void move(String deviceId, String path, String destPath, in ResultReceiver receiver);

    void exists(String deviceId, String path, in ResultReceiver receiver);

    void getMd5(String deviceId, String path, in ResultReceiver receiver);

    void getMediaURL(String deviceId, String path, in ResultReceiver receiver);

    void getThumbnail(String deviceId, String path, int width, int height, in ResultReceiver receiver);
}
