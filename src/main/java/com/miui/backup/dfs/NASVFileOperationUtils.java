/*
 * Wraps asynchronous VFile operations (list, exists, mkdir, rename, delete, rmdir, MD5) as
 * blocking calls that wait a fixed time for each Result. Each retries itself by calling itself
 * with retry - 1. An error code of -1 is treated as final and is never retried. mkDirs builds on
 * exist and mkdir to create any missing parent folders from the top down. It rebuilds VFile
 * handles through DistFileClientService's client and device absolute path.
 */
package com.miui.backup.dfs;

import com.miui.backup.utils.LogUtils;
import com.xiaomi.dist.file.client.kit.manager.VFile;
import com.xiaomi.dist.file.client.kit.utils.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NASVFileOperationUtils {
    // VFile 超时错误码
    public static final int TIMEOUT = -2;

    // 内存不足导致操作失败
    public static int OPERATOR_LOW_MEMORY_ERROR = -31516;

    // 超时时间
    public static final int NAS_FILE_OPERATION_TIMEOUT = 5000;
    private static final String TAG = "NASVFileOperationUtils";

    /**
     * With retry = 1 there are at most two attempts, and only a TIMEOUT leads to the second.
     * Callers never get null: every failure becomes a new empty list.
     */
    public static List<VFile> list(VFile vFile, int retry) {
        Result<List<VFile>> result = vFile.list().await(15000);
        if (result.isSuccess()) {
            return result.getData();
        }
        int errorCode = result.getErrorCode();
        LogUtils.e(TAG, "list vFile error" + errorCode);
        // -1 returns at once. Any other non-timeout code falls through to the empty list without a
        // retry.
        if (errorCode == -1) {
            return new ArrayList<>();
        }
        // 超时的情况下，继续重试
        if (errorCode == TIMEOUT) {
            if (retry > 0) {
                return list(vFile, retry - 1);
            }
            LogUtils.e(TAG, "list vFile timeout");
        }
        return new ArrayList<>();
    }

    public static boolean exist(VFile vFile, int retry) {
        Result<Integer> result = vFile.exists().await(NAS_FILE_OPERATION_TIMEOUT);
        if (result.isSuccess()) {
            // exists reports presence as data 1; any other value counts as absent.
            return result.getData() == 1;
        }

        if (result.getErrorCode() == -1) {
            return false;
        }

        // 其他错误时重试
        if (retry > 0) {
            return exist(vFile, retry - 1);
        }
        LogUtils.e(TAG, "exist vFile timeout");
        return false;
    }

    /**
     * Returns 0 on success and -1 for error -1. If retries run out, it returns the last error
     * code, so the result is 0 only on success.
     */
    public static int mkdir(VFile vFile, String name, int retry) {
        Result<Integer> result = vFile.mkdir(name).await(NAS_FILE_OPERATION_TIMEOUT);
        if (result.isSuccess()) {
            return 0;
        } else {
            int errorCode = result.getErrorCode();
            if (errorCode == -1) {
                return -1;
            }
            // 其他错误时重试
            if (retry > 0) {
                return mkdir(vFile, name, retry - 1);
            }
            LogUtils.e(TAG, "mkdir vFile timeout, errorCode: " + errorCode);
            return errorCode;
        }
    }

    /**
     * Creates name under vFile, first creating vFile and its ancestors if exist says vFile is
     * missing. Example: vFile "a/b", name "c", "a/b" missing: the path is split at the last
     * separator into "a" and title "b". mkDirs("a", "b") runs, then "c" is made inside the
     * returned "a/b". The path must contain a separator, or substring(0, -1) throws.
     */
    public static VFile mkDirs(VFile vFile, String name) {
        if (!exist(vFile, 1)) {
            String parentTitle = vFile.getTitle();
            String parentVFilePath = vFile.getPath();
            int tmp = parentVFilePath.lastIndexOf(File.separator);
            // 上一级目录的路径
            String grandpaPath = parentVFilePath.substring(0, tmp);
            VFile grandpaVFile = DistFileClientService.getInstance().mDistFileClient.getVFile(
                    DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + grandpaPath);
            // Recursion stops at the first ancestor that exists. The returned handle replaces
            // vFile, so the mkdir below targets the folder just created.
            vFile = mkDirs(grandpaVFile, parentTitle);
        }

        // The mkdir result is not checked. The handle is built and returned even if creation
        // failed.
        mkdir(vFile, name, 1);
        // getPath is joined to the device absolute path here, so it is used as a path relative to
        // that root.
        String vFilePath = DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + vFile.getPath() + File.separator + name;
        return DistFileClientService.getInstance().mDistFileClient.getVFile(vFilePath);
    }

    public static boolean rename(VFile vFile, String name, int retry) {
        Result<Integer> result = vFile.rename(name).await(NAS_FILE_OPERATION_TIMEOUT);
        if (result.isSuccess()) {
            return true;
        }

        if (result.getErrorCode() == -1) {
            return false;
        }

        // 其他错误时重试
        if (retry > 0) {
            return rename(vFile, name, retry - 1);
        }
        LogUtils.e(TAG, "rename vFile timeout");
        return false;
    }

    public static boolean delete(VFile vFile, int retry) {
        Result<Integer> result = vFile.delete().await(NAS_FILE_OPERATION_TIMEOUT);
        if (result.isSuccess()) {
            return true;
        }

        if (result.getErrorCode() == -1) {
            return false;
        }

        // 其他错误时重试
        if (retry > 0) {
            return delete(vFile, retry - 1);
        } else {
            LogUtils.e(TAG, "delete vFile timeout");
        }
        return false;
    }

    public static boolean rmdir(VFile vFile, int retry) {
        Result<Integer> result = vFile.rmdir().await(NAS_FILE_OPERATION_TIMEOUT);
        if (result.isSuccess()) {
            return true;
        }

        if (result.getErrorCode() == -1) {
            return false;
        }

        // 其他错误时重试
        if (retry > 0) {
            return rmdir(vFile, retry - 1);
        } else {
            LogUtils.e(TAG, "rmdir vFile timeout");
        }
        return false;
    }

    public static String getMd5(VFile vFile, int retry) {
        // MD5 can take far longer than the other calls, so it waits 60 times
        // NAS_FILE_OPERATION_TIMEOUT.
        Result<String> tmp = vFile.getMd5().await(300000);
        String data = tmp.getData();
        LogUtils.d(TAG, "getMd5 "+ data);
        if (tmp.isSuccess()) {
            return data;
        }

        if (tmp.getErrorCode() == -1) {
            LogUtils.d(TAG, "getMd5 error");
            // Failure gives an empty string rather than null, both for error -1 and when retries
            // run out.
            return "";
        }

        // 其他错误时重试
        if (retry > 0) {
            return getMd5(vFile, retry - 1);
        }
        LogUtils.e(TAG, "getMd5 vFile timeout");
        return "";
    }
}
