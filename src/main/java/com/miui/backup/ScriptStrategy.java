/*
 * Collects ScriptItems by command code and runs them as one shell script. add builds each item
 * through ScriptItemFactory, genScript joins their commands one per line, and execute_ hands the
 * text to SysUtils.runExecSh. Sizes are the sums of every item's own sizes, and success needs at
 * least one item with all items reporting success. The list is created on the first add, so before
 * that every query sees no items.
 */
package com.miui.backup;

import android.text.TextUtils;

import java.util.ArrayList;

class ScriptStrategy extends BackupRestoreStrategy {
    private ArrayList<ScriptItem> mItems = null;

    @Override
    protected void execute_() {
        String script = genScript();
        // run script
        if (!TextUtils.isEmpty(script)) {
            // Skipped when no items were added, since genScript then returns null.
            SysUtils.runExecSh(script);
        }
    }

    @Override
    protected long getTotalSize() {
        long total = 0;
        if (mItems != null && mItems.size() != 0) {
            for (int i = 0, N = mItems.size(); i < N; i++) {
                total += mItems.get(i).getTotalSize();
            }
        }

        return total;
    }

    @Override
    protected long getFinishedSize() {
        long finished = 0;
        if (mItems != null && mItems.size() != 0) {
            for (int i = 0, N = mItems.size(); i < N; i++) {
                finished += mItems.get(i).getFinishedSize();
            }
        }

        return finished;
    }

    @Override
    public boolean isSucceeded() {
        // An empty strategy counts as failed, not as trivially successful.
        if (mItems == null || mItems.size() == 0) {
            return false;
        }
        for (int i = 0, N = mItems.size(); i < N; i++) {
            if (!mItems.get(i).isSucceeded()) {
                return false;
            }
        }

        return true;
    }

    public void add(int command, String arg1, String arg2) {
        if (mItems == null) {
            mItems = new ArrayList<ScriptItem>();
        }
        // An unknown command code yields null, which is still added to the list.
        ScriptItem item = ScriptItemFactory.createItem(command, arg1, arg2);
        mItems.add(item);
    }

    protected String genScript() {
        String script = null;

        if (mItems != null && mItems.size() != 0) {
            StringBuilder builder = new StringBuilder(mItems.size() * 80); // Assume one cmd length is about 80 chars.
            for (int i = 0, N = mItems.size(); i < N; i++) {
                // Every command is followed by a newline, so two items give "cmdA\ncmdB\n" and the
                // shell runs them in the order they were added.
                builder.append(mItems.get(i).genScript()).append("\n");
            }

            script = builder.toString();
        }

        return script;
    }
}
