// Stand-in for the com.xckevin.download library's manager: fetches tasks over HTTP on a thread pool,
// writing into the cache folder and moving the finished file to the save folder.
package com.xckevin.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    private static final long UPDATE_INTERVAL_MS = 500;
    private static DownloadManager instance;

    private DownloadConfig config;
    private ExecutorService executor;
    private volatile String savePath;
    private volatile String saveCachePath;
    private final Map<DownloadTask, DownloadListener> listeners = new ConcurrentHashMap<>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public synchronized void init(DownloadConfig config) {
        this.config = config;
        this.savePath = config.downloadSavePath;
        this.saveCachePath = config.downloadSaveCachePath;
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(Math.max(1, config.maxDownloadThread));
        }
    }

    public void setDownloadSavePath(String path) {
        this.savePath = path;
    }

    public void setDownloadSaveCachePath(String path) {
        this.saveCachePath = path;
    }

    public synchronized void addDownloadTask(final DownloadTask task, DownloadListener listener) {
        if (config != null && config.idCreator != null) {
            task.setId(config.idCreator.createId(task));
        }
        if (listener != null) {
            listeners.put(task, listener);
        }
        final String save = savePath;
        final String cache = (saveCachePath != null) ? saveCachePath : savePath;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task, save, cache);
            }
        });
    }

    public void cancelDownload(DownloadTask task, DownloadListener listener) {
        if (task != null) {
            task.cancelled = true;
        }
    }

    public void removeDownloadTaskListener(DownloadTask task) {
        listeners.remove(task);
    }

    public synchronized void close() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    private void download(DownloadTask task, String save, String cache) {
        DownloadListener l = listeners.get(task);
        File tmp = new File(cache, task.getName() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            task.setDownloadTotalSize(conn.getContentLengthLong());
            task.setDownloadFinishedSize(0);
            if (l != null) {
                l.onDownloadStart(task);
            }
            long finished = 0;
            long lastTime = System.currentTimeMillis();
            long lastFinished = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (task.cancelled) {
                        break;
                    }
                    out.write(buf, 0, n);
                    finished += n;
                    task.setDownloadFinishedSize(finished);
                    long now = System.currentTimeMillis();
                    if (now - lastTime >= UPDATE_INTERVAL_MS) {
                        long speed = (finished - lastFinished) * 1000 / (now - lastTime);
                        lastTime = now;
                        lastFinished = finished;
                        l = listeners.get(task);
                        if (l != null) {
                            l.onDownloadUpdated(task, finished, speed);
                        }
                    }
                }
            }
            l = listeners.get(task);
            if (task.cancelled) {
                tmp.delete();
                if (l != null) {
                    l.onDownloadCanceled(task);
                }
                return;
            }
            File target = new File(save, task.getName());
            if (!tmp.renameTo(target)) {
                throw new IOException("rename failed: " + target);
            }
            task.setDownloadSavePath(target.getAbsolutePath());
            if (l != null) {
                l.onDownloadUpdated(task, finished, 0);
                l.onDownloadSucceed(task);
            }
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
            l = listeners.get(task);
            if (l != null) {
                if (task.cancelled) {
                    l.onDownloadCanceled(task);
                } else {
                    l.onDownloadFailed(task);
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
