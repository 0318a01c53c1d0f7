/*
 * Keeps a fixed set of package names (messaging and contacts) and answers, through
 * hasCustomedBackupAgent, whether a given package belongs to that set.
 */
package com.miui.backup.agent;

import android.content.Context;

import java.util.HashSet;

import mi.miui.app.backup.FullBackupAgent;

public class BackupAgentFactory {

    private static final HashSet<String> sCustomAgentSet = new HashSet<>();

    static {
        sCustomAgentSet.add("com.android.mms");
        sCustomAgentSet.add("com.android.contacts");
    }

    public static FullBackupAgent newBackupAgent(Context context, String packageName) {
        sCustomAgentSet.contains(packageName);
        return null;
    }

    public static boolean hasCustomedBackupAgent(String packageName) {
        return sCustomAgentSet.contains(packageName);
    }
}
