package com.xiaomi.dist.file.client.core;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.xiaomi.dist.file.client.common.IConnectionListener;
import com.xiaomi.dist.file.client.common.IDeviceStateListener;
import com.xiaomi.dist.file.client.common.IDistFileClientKit;
import com.xiaomi.dist.file.client.common.IFileOperationProgressListener;
import com.xiaomi.dist.file.client.common.model.DeviceFilter;
import com.xiaomi.dist.file.client.common.model.DeviceInfo;
import com.xiaomi.dist.file.client.common.model.PathInfo;
import com.xiaomi.dist.file.client.common.model.QueryParams;
import com.xiaomi.dist.file.client.common.model.SearchParams;
import com.xiaomi.dist.file.client.common.model.SmbFile;
import com.xiaomi.dist.file.client.common.model.SmbFileBatchResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the distributed-file service of another app (com.milink.service), which the kit
 * binds as IDistFileClientKit: it serves one local folder as a trusted NAS device. Device list,
 * connect, share info, list, mkdir, delete, exists, md5, upload and download work on that folder;
 * transfers run on their own thread and report start, progress and finish. A capacity may be set
 * for the share; its free space is then the capacity less what the folder holds.
 */
public class DistFileClientService extends Service {
    public static final String DEVICE_ID = "nas-1";
    public static final String DEVICE_NAME = "Home NAS";
    /** The share's path on the device; paths under it map into the served folder. */
    public static final String SHARE_PATH = "/share";
    private static final int TRANSFER_CANCELED = 100;
    private static final int DISK_FULL = 204;
    private static final int OBJECT_NOT_FOUND = -31502;
    private static volatile long sCapacity = -1;

    private final Set<String> mCanceled = ConcurrentHashMap.newKeySet();

    /** The folder that the NAS serves (one per process: the NAS outlives the phone's app). */
    public static File shareRoot() {
        return new File(System.getProperty("java.io.tmpdir"), "nas_share_" + ProcessHandle.current().pid());
    }

    /** Sets the share's capacity in bytes; below 0 the folder's file system decides. */
    public static void setCapacity(long bytes) {
        sCapacity = bytes;
    }

    private File file(String devicePath) {
        String rest = devicePath.startsWith(SHARE_PATH) ? devicePath.substring(SHARE_PATH.length()) : devicePath;
        return new File(shareRoot(), rest);
    }

    private long available() {
        File root = shareRoot();
        return sCapacity < 0 ? root.getUsableSpace() : sCapacity - size(root);
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        long total = children == null ? file.length() : 0;
        for (int i = 0; children != null && i < children.length; i++) {
            total += size(children[i]);
        }
        return total;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private static DeviceInfo device() {
        return new DeviceInfo.Builder().setDeviceId(DEVICE_ID).setDeviceName(DEVICE_NAME)
                .setDeviceType(20).setMediumTypes(128).setTrustedTypes(1).build();
    }

    private static boolean matches(int[] allowed, int value) {
        if (allowed == null || allowed.length == 0) {
            return true;
        }
        for (int a : allowed) {
            if (a == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(DeviceFilter filter, DeviceInfo info) {
        return filter == null || matches(filter.getDeviceTypeFilter(), info.getDeviceType())
                && matches(filter.getTrustedTypeFilter(), info.getTrustedTypes());
    }

    private static void reply(ResultReceiver receiver, int code, Bundle data) {
        data.putInt("code", code);
        data.putString("message", code == 0 ? "success" : "failed: " + code);
        receiver.send(code, data);
    }

    private static Bundle data(int value) {
        Bundle bundle = new Bundle();
        bundle.putInt("data", value);
        return bundle;
    }

    private PathInfo share() {
        File root = shareRoot();
        root.mkdirs();
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0);
        parcel.writeString(DEVICE_NAME);
        parcel.writeString(SHARE_PATH);
        parcel.writeLong(sCapacity < 0 ? root.getTotalSpace() : sCapacity);
        parcel.writeLong(available());
        parcel.writeByte((byte) 1);
        parcel.writeTypedList(new ArrayList<PathInfo>());
        parcel.writeBundle(null);
        parcel.setDataPosition(0);
        PathInfo info = PathInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return info;
    }

    /** Copies the stream into the other from position on, reporting progress, unless canceled. */
    private void transfer(String id, FileChannel in, FileChannel out, long position, long total,
            IFileOperationProgressListener listener) throws IOException, RemoteException {
        // The transfer is set up on the device before it starts.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        listener.onStart(id);
        long done = position;
        while (done < total) {
            if (mCanceled.remove(id)) {
                listener.onFinish(id, TRANSFER_CANCELED, "operation canceled");
                return;
            }
            long n = in.transferTo(done, Math.min(64 * 1024, total - done), out.position(done));
            done += n;
            listener.onProgress(id, done, total);
        }
        out.truncate(total);
        listener.onFinish(id, 0, "file transfer success");
    }

    private final IDistFileClientKit.Stub mBinder = new IDistFileClientKit.Stub() {
        @Override
        public void addDeviceStateListener(DeviceFilter filter, IDeviceStateListener listener)
                throws RemoteException {
            if (matches(filter, device())) {
                listener.onDeviceOnline(device());
            }
        }

        @Override
        public void removeDeviceStateListener(IDeviceStateListener listener) {
        }

        @Override
        public void getDeviceList(DeviceFilter filter, ResultReceiver receiver) {
            ArrayList<DeviceInfo> devices = new ArrayList<>();
            if (matches(filter, device())) {
                devices.add(device());
            }
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("data", devices);
            reply(receiver, 0, bundle);
        }

        @Override
        public void getSharePathInfo(String deviceId, ResultReceiver receiver) {
            ArrayList<PathInfo> paths = new ArrayList<>();
            paths.add(share());
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("data", paths);
            reply(receiver, DEVICE_ID.equals(deviceId) ? 0 : -10003, bundle);
        }

        @Override
        public void connect(String deviceId, IConnectionListener listener) throws RemoteException {
            if (DEVICE_ID.equals(deviceId)) {
                listener.onConnected(deviceId);
            } else {
                listener.onFailed(deviceId, -10002);
            }
        }

        @Override
        public void disconnect(String deviceId) {
        }

        @Override
        public void upload(String deviceId, String operationId, ParcelFileDescriptor srcPfd, String destFullPath,
                long position, IFileOperationProgressListener listener, int maxRetryTimes) {
            new Thread(() -> {
                File dest = file(destFullPath);
                // The descriptors belong to the client, which closes them when it hears the end.
                FileInputStream in = new FileInputStream(srcPfd.getFileDescriptor());
                try (RandomAccessFile out = new RandomAccessFile(dest, "rw")) {
                    long total = in.getChannel().size();
                    // A resume goes on where the file on the NAS ends.
                    long from = Math.min(position, dest.length());
                    if (total - from > available()) {
                        listener.onFinish(operationId, DISK_FULL, "samba disk error");
                        return;
                    }
                    transfer(operationId, in.getChannel(), out.getChannel(), from, total, listener);
                } catch (IOException | RemoteException e) {
                    finish(listener, operationId, e);
                }
            }, "nas-upload").start();
        }

        @Override
        public void cancelUpload(String deviceId, String operationId) {
            mCanceled.add(operationId);
        }

        @Override
        public void download(String deviceId, String operationId, ParcelFileDescriptor destPfd, String srcPath,
                long position, IFileOperationProgressListener listener, int maxRetryTimes) {
            new Thread(() -> {
                FileOutputStream out = new FileOutputStream(destPfd.getFileDescriptor());
                try (FileInputStream in = new FileInputStream(file(srcPath))) {
                    transfer(operationId, in.getChannel(), out.getChannel(), position, in.getChannel().size(), listener);
                } catch (IOException | RemoteException e) {
                    finish(listener, operationId, e);
                }
            }, "nas-download").start();
        }

        private void finish(IFileOperationProgressListener listener, String id, Exception e) {
            try {
                listener.onFinish(id, 200, String.valueOf(e));
            } catch (RemoteException ignored) {
                // the client is gone
            }
        }

        @Override
        public void cancelDownload(String deviceId, String operationId) {
            mCanceled.add(operationId);
        }

        @Override
        public void list(String deviceId, String path, ResultReceiver receiver) {
            File[] children = file(path).listFiles();
            ArrayList<SmbFile> files = new ArrayList<>();
            for (int i = 0; children != null && i < children.length; i++) {
                files.add(new SmbFile.Builder().setPath(children[i].getName()).setDisplayName(children[i].getName())
                        .setTitle(children[i].getName()).setFileSize(children[i].length())
                        .setLastWriteTime(children[i].lastModified())
                        .setAttributes(children[i].isDirectory() ? 0x10 : 0).build());
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", new SmbFileBatchResult(files.size(), files.size(), files));
            reply(receiver, children == null ? OBJECT_NOT_FOUND : 0, bundle);
        }

        @Override
        public void mkdir(String deviceId, String path, ResultReceiver receiver) {
            File dir = file(path);
            reply(receiver, dir.isDirectory() || dir.mkdirs() ? 0 : -31512, data(0));
        }

        @Override
        public void removeDirectory(String deviceId, String path, ResultReceiver receiver) {
            delete(deviceId, path, receiver);
        }

        @Override
        public void delete(String deviceId, String path, ResultReceiver receiver) {
            File target = file(path);
            boolean existed = target.exists();
            DistFileClientService.delete(target);
            reply(receiver, existed ? 0 : OBJECT_NOT_FOUND, data(0));
        }

        @Override
        public void exists(String deviceId, String path, ResultReceiver receiver) {
            reply(receiver, 0, data(file(path).exists() ? 1 : 0));
        }

        @Override
        public void getMd5(String deviceId, String path, ResultReceiver receiver) {
            Bundle bundle = new Bundle();
            try (FileInputStream in = new FileInputStream(file(path))) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest()) {
                    hex.append(String.format("%02x", b));
                }
                bundle.putString("data", hex.toString());
                reply(receiver, 0, bundle);
            } catch (Exception e) {
                reply(receiver, OBJECT_NOT_FOUND, bundle);
            }
        }

        @Override
        public void search(String deviceId, SearchParams searchParams, ResultReceiver receiver) {
            reply(receiver, -31002, new Bundle());
        }

        @Override
        public void queryTypeDbPage(String deviceId, QueryParams params, ResultReceiver receiver) {
            reply(receiver, -31002, new Bundle());
        }

        @Override
        public void copy(String deviceId, String copyId, String srcPath, String destPath,
                IFileOperationProgressListener listener) throws RemoteException {
            listener.onFinish(copyId, -31002, "unsupported operation");
        }

        @Override
        public void cancelCopy(String deviceId, String copyId) {
        }

        @Override
        public void rename(String deviceId, String path, String newPath, ResultReceiver receiver) {
            reply(receiver, file(path).renameTo(file(newPath)) ? 0 : OBJECT_NOT_FOUND, data(0));
        }

        @Override
        public void move(String deviceId, String path, String destPath, ResultReceiver receiver) {
            rename(deviceId, path, destPath, receiver);
        }

        @Override
        public void getMediaURL(String deviceId, String path, ResultReceiver receiver) {
            reply(receiver, -31002, new Bundle());
        }

        @Override
        public void getThumbnail(String deviceId, String path, int width, int height, ResultReceiver receiver) {
            reply(receiver, -31002, new Bundle());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
