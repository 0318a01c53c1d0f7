/*
 * Serves file operations for one remote device by passing each call to the IDistFileClientKit
 * service through DistClientServiceExecutor, with the device id fixed at construction. Upload and
 * download first check their paths and report bad input as an error on the returned AsyncResult.
 * Otherwise they fill the result with a new operation id at once, then, once the service is
 * available, open a ParcelFileDescriptor for the local file and pass it along with a Binder
 * progress listener. Later failures, such as an unusable descriptor, a FileNotFoundException or an
 * executor error, reach the caller only through the progress listener's onFinish with that id, and
 * the descriptor is closed when the service reports onFinish. Search and paged queries return an
 * AsyncResult completed by a ResultReceiver that parses SmbFile lists and turns them into VFiles
 * for this device.
 */
package com.xiaomi.dist.file.client.kit.manager;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.xiaomi.dist.file.client.common.IDistFileClientKit;
import com.xiaomi.dist.file.client.common.IFileOperationProgressListener;
import com.xiaomi.dist.file.client.common.model.QueryParams;
import com.xiaomi.dist.file.client.common.model.SearchParams;
import com.xiaomi.dist.file.client.common.model.SmbFile;
import com.xiaomi.dist.file.client.common.utils.SmbPathUtil;
import com.xiaomi.dist.file.client.kit.bind.DistClientServiceExecutor;
import com.xiaomi.dist.file.client.kit.constant.ErrorCode;
import com.xiaomi.dist.file.client.kit.result.parse.BasicResultParse;
import com.xiaomi.dist.file.client.kit.result.receiver.ResultReceiverBuilder;
import com.xiaomi.dist.file.client.kit.utils.AsyncResult;
import com.xiaomi.dist.file.client.kit.utils.IdUtils;
import com.xiaomi.dist.file.client.kit.utils.SafeProgressListener;
import com.xiaomi.dist.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * File client bound to one remote device, forwarding operations to the dist file service.
 *
 */
public class DistFileClientImpl implements IDistFileClient {
    private static final String TAG = "DistFileClientImpl";
    private static final String DOWNLOAD = "download";
    private static final String UPLOAD = "upload";

    /**
     * Sent as the first argument of every service call and attached to every VFile this client
     * creates.
     */
    private final String mDeviceId;

    public DistFileClientImpl(String deviceId) {
        this.mDeviceId = deviceId;
    }

    @Override
    public VFile getVFile(String path) {
        // A null path throws NullPointerException at once; the device id is not checked here.
        Objects.requireNonNull(path);
        return new VFile(path, mDeviceId);
    }

    @Override
    public AsyncResult<String> upload(
            String srcFullPath, VFile destFolder, String destFileName,
            long position, IFileOperationProgressListener progressListener, int maxRetryTimes) {

        Log.d(TAG, "upload, localPath: "
                + SmbPathUtil.replaceSensitiveInfo(srcFullPath)
                + "startPos: " + position
                + ", priority:" + maxRetryTimes);

        AsyncResult<String> operationResult = new AsyncResult<>();
        // On bad input the AsyncResult already holds the error and no operation id is generated,
        // so the caller's progress listener is never called.
        if (isPathInvalid(UPLOAD, srcFullPath, destFolder, operationResult)) {
            return operationResult;
        }

        String operationId = IdUtils.generateOperationId();
        // Success here only means the transfer was accepted; its outcome arrives later through the
        // listener's onFinish with this same id, which cancelUpload also expects.
        operationResult.success(operationId);

        executeFileTransferOperation(operationId, progressListener,
                (iDistFileClientKit, safeProgressListener) -> {
                    // Throws FileNotFoundException if the file cannot be opened, for example if it
                    // was removed after the existence check; executeFileTransferOperation turns
                    // that into FILE_OPERATION_ERROR.
                    ParcelFileDescriptor srcPfd = ParcelFileDescriptor.open(new File(srcFullPath),
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    // An unusable descriptor ends the operation with FILE_NOT_FOUND, and the
                    // service is never called for it.
                    if (isPfdInvalid(srcPfd)) {
                        safeProgressListener.onFinish(operationId, ErrorCode.FILE_NOT_FOUND,
                                "invalid pfd");
                        return;
                    }

                    // Joins folder and name with the separator, e.g. "/share/docs" and "a.txt"
                    // give "/share/docs/a.txt".
                    String destFullPath = destFolder.getPath() + File.separator + destFileName;

                    Log.d(TAG, "upload: remotePath = " + SmbPathUtil.replaceSensitiveInfo(
                            destFullPath));
                    // The descriptor now belongs to the Binder listener, which closes it when the
                    // service reports onFinish.
                    iDistFileClientKit.upload(mDeviceId, operationId, srcPfd,
                            destFullPath, position,
                            createProgressListener(safeProgressListener, srcPfd),
                            maxRetryTimes);
                });


        return operationResult;
    }

    @Override
    public void cancelUpload(String operationId) {
        Log.d(TAG, "cancelUploadFile: " + operationId);

        // Uses the overload without an error callback, so nothing reports whether the cancel
        // reached the service.
        DistClientServiceExecutor.getInstance().execute(
                iDistFileClientKit ->
                        iDistFileClientKit.cancelUpload(mDeviceId, operationId));
    }

    @Override
    public AsyncResult<String> download(String destFullPath, VFile srcFile, long position,
                                        IFileOperationProgressListener progressListener,
                                        int maxRetryTimes) {
        Log.d(TAG, "download, localPath: "
                + SmbPathUtil.replaceSensitiveInfo(destFullPath)
                + "startPos: " + position
                + ", priority:" + maxRetryTimes);

        AsyncResult<String> operationResult = new AsyncResult<>();
        if (isPathInvalid(DOWNLOAD, destFullPath, srcFile, operationResult)) {
            return operationResult;
        }

        String operationId = IdUtils.generateOperationId();
        operationResult.success(operationId);

        executeFileTransferOperation(operationId, progressListener,
                ((iDistFileClientKit, safeProgressListener) -> {
                    // A resume (position > 0) opens the file without MODE_CREATE, so the file must
                    // already exist or open throws and the caller gets FILE_OPERATION_ERROR; a
                    // start at 0 creates the file if it is absent.
                    int mode = position > 0 ? ParcelFileDescriptor.MODE_READ_WRITE :
                            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
                    ParcelFileDescriptor destPfd =
                            ParcelFileDescriptor.open(new File(destFullPath), mode);
                    if (isPfdInvalid(destPfd)) {
                        safeProgressListener.onFinish(operationId, ErrorCode.FILE_NOT_FOUND,
                                "invalid pfd");
                        return;
                    }

                    Log.d(TAG,
                            "upload: remotePath = "
                                    + SmbPathUtil.replaceSensitiveInfo(srcFile.getPath()));
                    // The opened local file is written by the service and closed by the listener
                    // on onFinish, as in upload.
                    iDistFileClientKit.download(mDeviceId, operationId, destPfd, srcFile.getPath(),
                            position,
                            createProgressListener(safeProgressListener, destPfd),
                            maxRetryTimes);
                }));

        return operationResult;
    }

    @Override
    public void cancelDownload(String operationId) {
        Log.d(TAG, "cancelDownload: " + operationId);

        DistClientServiceExecutor.getInstance().execute(
                iDistFileClientKit ->
                        iDistFileClientKit.cancelDownload(mDeviceId, operationId));
    }


    @Override
    public AsyncResult<List<VFile>> search(SearchParams searchParams) {
        Log.d(TAG, "search: params = " + searchParams);
        // The label is handed to ResultReceiverBuilder with the receiver; results come back as a
        // VFile list on the returned AsyncResult.
        return executeFileListOperation("search",
                ((iDistFileClientKit, resultReceiver) ->
                        iDistFileClientKit.search(mDeviceId, searchParams, resultReceiver)
                ));
    }

    @Override
    public AsyncResult<List<VFile>> queryTypeDbPage(QueryParams params) {
        Log.d(TAG, "queryTypeDbPage, params = " + params);

        return executeFileListOperation("queryTypeDbPage",
                ((iDistFileClientKit, resultReceiver) ->
                        iDistFileClientKit.queryTypeDbPage(mDeviceId, params, resultReceiver)
                ));
    }

    /**
     * Shared by search and queryTypeDbPage: the receiver parses the reply as SmbFile items,
     * converts them with convertSmbFileList and completes asyncResult, while a failure inside the
     * executor goes straight to asyncResult.error.
     */
    private AsyncResult<List<VFile>> executeFileListOperation(
            String requestCode,
            DistClientServiceExecutor.ServiceOperationWithReceiver<IDistFileClientKit> operation) {

        AsyncResult<List<VFile>> asyncResult = new AsyncResult<>();

        ResultReceiver resultReceiver = ResultReceiverBuilder.buildCustomReceiver(
                asyncResult,
                new BasicResultParse<>(
                        SmbFile.class,
                        true,
                        this::convertSmbFileList
                ),
                requestCode
        );
        DistClientServiceExecutor.getInstance().execute(
                operation,
                resultReceiver,
                asyncResult::error);

        return asyncResult;
    }

    /**
     * Wraps the caller's listener once, so the executor's error callback, the local checks and the
     * Binder callbacks all report through the same SafeProgressListener. Only
     * FileNotFoundException is caught here; RemoteException is left to DistClientServiceExecutor.
     */
    private void executeFileTransferOperation(String operationId,
                                              IFileOperationProgressListener progressListener,
                                              FileOperationExecutor executor) {
        SafeProgressListener safeProgress = new SafeProgressListener(progressListener);

        DistClientServiceExecutor.getInstance().execute(
                iDistFileClientKit -> {
                    try {
                        executor.execute(iDistFileClientKit, safeProgress);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "FileNotFoundException: " + e.getMessage());
                        safeProgress.onFinish(operationId, ErrorCode.FILE_OPERATION_ERROR,
                                ErrorCode.getMessage(
                                        ErrorCode.FILE_OPERATION_ERROR));
                    }
                },
                (errorCode, errorMessage) ->
                        safeProgress.onFinish(operationId, errorCode, errorMessage)
        );
    }

    /**
     * Lets the transfer lambdas throw FileNotFoundException from ParcelFileDescriptor.open and
     * RemoteException from the Binder call.
     */
    private static interface FileOperationExecutor {
        void execute(IDistFileClientKit client, SafeProgressListener progress)
                throws FileNotFoundException, RemoteException;
    }

    /**
     * Binder callbacks run on a binder thread and are forwarded unchanged; the descriptor stays
     * open until onFinish, because the service uses it for the whole transfer.
     */
    private IFileOperationProgressListener.Stub createProgressListener(
            SafeProgressListener safeProgress,
            ParcelFileDescriptor pfd) {
        return new IFileOperationProgressListener.Stub() {

            @Override
            public void onStart(String operationId) {
                Log.d(TAG, "onStart: " + operationId);
                safeProgress.onStart(operationId);
            }

            @Override
            public void onProgress(String operationId, long totalSize, long transSize) {
                safeProgress.onProgress(operationId, totalSize, transSize);
            }

            @Override
            public void onFinish(String operationId, int errCode, String errorMsg) {
                Log.d(TAG, "onFinish: id = " + operationId + ", code = " + errCode);

                // The caller's listener gets the result before the close, and a failed close is
                // only logged, never reported.
                safeProgress.onFinish(operationId, errCode, errorMsg);
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e(TAG, "close pfd error: " + e.getMessage());
                }

            }
        };
    }


    /**
     * Used by both directions, so srcFullPath is always the local path: the upload source or the
     * download target. An empty or null local path, or a null VFile, gives INVALID_PARAMETER; an
     * upload of a file that does not exist gives FILE_NOT_FOUND.
     */
    private boolean isPathInvalid(String operationName, String srcFullPath, VFile destFile,
                                  AsyncResult<String> errorHolder) {
        if (srcFullPath == null || srcFullPath.isEmpty() || destFile == null) {
            errorHolder.error(ErrorCode.INVALID_PARAMETER,
                    ErrorCode.getMessage(ErrorCode.INVALID_PARAMETER));
            return true;
        }

        // only an upload needs the local file to exist beforehand
        if (Objects.equals(operationName, UPLOAD) && !new File(srcFullPath).exists()) {
            errorHolder.error(ErrorCode.FILE_NOT_FOUND,
                    ErrorCode.getMessage(ErrorCode.FILE_NOT_FOUND));
            return true;
        }
        return false;
    }

    /**
     * Rejects a descriptor whose fd is -1, or whose getStatSize is -1, which happens when it is
     * not a regular file or stat fails; getFd throws IllegalStateException on a closed descriptor,
     * which counts as invalid too.
     */
    private boolean isPfdInvalid(ParcelFileDescriptor pfd) {
        try {
            int fd = pfd.getFd();

            if (fd == -1) {
                Log.w(TAG, "ParcelFileDescriptor contains an invalid FD(-1)");
                return true;
            }

            long statSize = pfd.getStatSize();
            if (statSize == -1) {
                Log.w(TAG, "ParcelFileDescriptor might be closed (statSize == -1)");
                return true;
            }

            return false;
        } catch (IllegalStateException e) {
            Log.e(TAG, "pfd is invalid" + e.getMessage());
            return true;
        }
    }

    /**
     * Keeps the input order and gives an empty list for an empty input; each VFile is tied to this
     * client's device id.
     */
    private List<VFile> convertSmbFileList(List<SmbFile> smbFileList) {
        List<VFile> vFileList = new ArrayList<>();
        for (SmbFile smbFile : smbFileList) {
            vFileList.add(FileConverter.smbFile2VFile(smbFile, mDeviceId));
        }
        return vFileList;
    }
}
