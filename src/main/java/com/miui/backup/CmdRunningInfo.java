/*
 * Plain holder of one command's display state; the fields are public and unchecked, so status and
 * progress hold whatever the writer sets.
 */
package com.miui.backup;

/**
 * What one backup or restore command shows while it runs: its label, status (0 init, 1
 * pre-action, 2 running, 3 post-action, 4 succeeded, 5 error, 6 stopped, -1 unknown), progress
 * in percent, the finished size text, and whether it is a backup (else a restore).
 */
public class CmdRunningInfo {
    public String title;
    public int status;
    public int progress;
    public String finishedSize;
    public boolean isBackup;
}
