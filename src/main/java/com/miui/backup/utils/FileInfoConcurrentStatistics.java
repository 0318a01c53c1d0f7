/*
 * Totals file sizes and file counts under one or more paths by walking directories in parallel on
 * a static pool of 16 threads shared by all instances. Each file or directory visited becomes an
 * ExploreDir task, which submits its subdirectories as new tasks and puts its partial totals onto
 * two blocking queues. getFileInfo drains the queues until the pending-task counter is zero and
 * both queues are empty. An optional Filter decides which regular files are counted.
 */
package com.miui.backup.utils;

import android.util.Pair;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class FileInfoConcurrentStatistics {

private static final String TAG = "FileInfoConcurrentStatistics";

/**
 * When null, every regular file is counted; set it through filter before getFileInfo runs.
 */
private Filter mFilter = null;

public static ExecutorService workExecutor = Executors.newFixedThreadPool(16);

/**
 * Each reporting task puts one entry here and one in fileCountQueue; the draining loop polls the
 * two independently, so a size and its count need not be taken in the same pass.
 */
private final BlockingQueue<Long> fileSizeQueue = new LinkedBlockingQueue<>();

private final BlockingQueue<Long> fileCountQueue = new LinkedBlockingQueue<>();

/**
 * 记录未完成的遍历任务数。
 */
final AtomicLong pendingFileVisitsFlag = new AtomicLong();

public FileInfoConcurrentStatistics filter(Filter filter) {
    mFilter = filter;
    return this;
    }

/**
 * Busy-waits with 50-microsecond polls, taking at most one size and one count per pass. An
 * exception ends the loop and returns the totals gathered so far.
 */
private Pair<Long, Long> getFileInfo(String[] directory) {
    long totalSize = 0;
    long totalCount = 0;

    try {
        for (String dir : directory) {
            startExploreDir(new File(dir));
        }

        while (pendingFileVisitsFlag.get() > 0 || fileSizeQueue.size() > 0
                || fileCountQueue.size() > 0) {
            Long size = fileSizeQueue.poll(50, TimeUnit.MICROSECONDS);
            Long count = fileCountQueue.poll(50, TimeUnit.MICROSECONDS);
            if (size != null) {
                totalSize += size;
            }
            if (count != null) {
                totalCount += count;
            }
        }
    } catch (Exception e) {
        LogUtils.e(TAG, "getFileInfo: ", e);
        LogUtils.w(TAG, "getFileInfo totalSize = " + totalSize + " totalCount = " + totalCount);
    }
    return Pair.create(totalSize, totalCount);
}

private class ExploreDir extends Thread {
    public File mExploreDir = null;

    public ExploreDir(File file) {
        mExploreDir = file;
    }

    @Override
    public void run() {
        super.run();
        long size = 0;
        long count = 0;
        boolean needPut = true;
        // A directory adds its direct regular files that pass the filter and reports only if at
        // least one was counted. A single file counts itself, with a non-positive length raised to
        // 1 byte. Filtered-out files and unlistable directories report nothing.
        if (mExploreDir.isDirectory()) {
            File[] files = mExploreDir.listFiles();
            if (files != null) {
                needPut = false;
                for (File childFile : files) {
                    if (childFile.isDirectory()) {
                        startExploreDir(childFile);
                    } else if (mFilter == null || mFilter.filter(childFile)) {
                        size += childFile.length();
                        count++;
                        needPut = true;
                    }
                }
            } else {
                needPut = false;
            }
        } else if (mFilter == null || mFilter.filter(mExploreDir)) {
            size = mExploreDir.length();
            if (size <= 0) {
                size = 1;
            }
            count = 1;
        } else {
            needPut = false;
        }
        try {
            if (needPut) {
                try {
                    fileSizeQueue.put(size);
                    fileCountQueue.put(count);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            // Child tasks were already counted by startExploreDir before this decrement, so the
            // counter cannot reach zero while part of a subtree is still queued.
            pendingFileVisitsFlag.decrementAndGet();
        }
    }
}

private void startExploreDir(File file) {
    // Missing paths and empty or unlistable directories are skipped without raising the counter;
    // once the executor is shut down, nothing more is submitted.
    if (file == null || !file.exists()) {
        return;
    }
    if (file.isDirectory()) {
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
    }
    if (!workExecutor.isShutdown()) {
        pendingFileVisitsFlag.incrementAndGet();
        workExecutor.execute(new ExploreDir(file));
    }
    }

    public static Pair<Long, Long> getFileSizeAndCount(String path) {
        // Counts every file under path with no filter and returns (total bytes, file count); the
        // logged time is in seconds.
        final long beginTime = System.nanoTime();
        FileInfoConcurrentStatistics fileInfoConcurrentStatistics = new FileInfoConcurrentStatistics();
        Pair<Long, Long> size = fileInfoConcurrentStatistics.getFileInfo(new String[]{path});
        LogUtils.d(TAG, "dir size =  " + size.first + " file count = " + size.second + "Time taken: " + (System.nanoTime() - beginTime) / 1000_000_000.0);
        return size;
    }

    public interface Filter {
        boolean filter(File file);
    }
    }
