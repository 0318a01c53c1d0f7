/*
 * Records backup progress in SQLite, with one task row per run and task_detail rows tied to a run
 * through task_id. Each read and write method opens the writable database through
 * BackupDatabaseHelper, does its work and closes it again, so dbStore holds a connection only
 * during a call. reset and cleanup are the exceptions: they leave the database open for the caller
 * to close. Readers copy cursor columns into ProgressTask or ProgressTaskDetail by column name and
 * return null when the database cannot be opened or queried, while writers let SQLiteException
 * reach the caller. cleanup also empties the per-data tables such as sms, contacts and note.
 */
package com.miui.milk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.StrictMode;

import java.util.ArrayList;

public class ProgressTrackerStore {
    /**
     * Holds the connection from the latest open(); it is set to null by close() and replaced on
     * every open.
     */
    private SQLiteDatabase dbStore;
    private BackupDatabaseHelper mDatabaseHelper = null;

    /**
     * On builds whose Build.TYPE is not "user", StrictMode is told to allow disk reads and writes
     * on the constructing thread. The previous policies it returns are discarded, so the
     * relaxation stays in force for that thread.
     */
    public ProgressTrackerStore(Context context) {
        mDatabaseHelper = new BackupDatabaseHelper(context);
        if (!"user".equals(Build.TYPE)) {
            StrictMode.allowThreadDiskReads();
            StrictMode.allowThreadDiskWrites();
        }
    }

    /**
     * Returns the first row with status 1, the state that addTask demotes to -2 before inserting.
     * It returns null when the database cannot be opened, no such row exists or the query throws
     * SQLiteException. Any other throwable is rethrown after the cursor and database are closed.
     */
    public ProgressTask getRunningTask() {
        try {
            open();
        } catch (SQLiteException e) {
            return null;
        }
        ProgressTask task = new ProgressTask();
        Cursor cursor = null;
        try {
            cursor = dbStore.query(true, "task", null, "status = 1", null, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                close();
                return null;
            }
            // Columns are visited from last to first, but setTaskField matches by name, so the
            // order does not change the result.
            for (int i = cursor.getColumnCount() - 1; i >= 0; i--) {
                setTaskField(task, cursor, i);
            }
            if (cursor != null) {
                cursor.close();
            }
            close();
            return task;
        } catch (SQLiteException e) {
            if (cursor != null) {
                cursor.close();
            }
            close();
            return null;
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            close();
            throw t;
        }
    }

    /**
     * Loads the task whose _id equals taskId, with the same null returns and cleanup as
     * getRunningTask.
     */
    public ProgressTask getTaskById(long taskId) {
        try {
            open();
        } catch (SQLiteException e) {
            return null;
        }
        ProgressTask task = new ProgressTask();
        Cursor cursor = null;
        try {
            cursor = dbStore.query(true, "task", null, "_id = ? ", new String[]{String.valueOf(taskId)}, null,
                    null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                close();
                return null;
            }
            for (int i = cursor.getColumnCount() - 1; i >= 0; i--) {
                setTaskField(task, cursor, i);
            }
            if (cursor != null) {
                cursor.close();
            }
            close();
            return task;
        } catch (SQLiteException e) {
            if (cursor != null) {
                cursor.close();
            }
            close();
            return null;
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            close();
            throw t;
        }
    }

    /**
     * Returns the newest backup task (type 1) that succeeded (status 2), or null when there is
     * none or the database cannot be read.
     */
    public ProgressTask getLastBackupTask() {
        try {
            open();
        } catch (SQLiteException e) {
            return null;
        }
        ProgressTask task = null;
        Cursor cursor = null;
        try {
            cursor = dbStore.query("task", null, "type = ? AND status = ? ", new String[]{"1", "2"},
                    null, null, "date DESC", "1");
            if (cursor != null && cursor.moveToFirst()) {
                task = new ProgressTask();
                for (int i = cursor.getColumnCount() - 1; i >= 0; i--) {
                    setTaskField(task, cursor, i);
                }
            }
        } catch (SQLiteException e) {
            task = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return task;
    }

    /**
     * Copies one column into the ProgressTask field of the same name. title and description are
     * copied only when non-null, so a NULL there leaves the value the new ProgressTask started
     * with. Unknown column names are ignored.
     */
    private void setTaskField(ProgressTask task, Cursor cursor, int i) {
        String name = cursor.getColumnName(i);
        if (name.equals("_id")) {
            task.id = cursor.getLong(i);
        } else if (name.equals("title") && cursor.getString(i) != null) {
            task.title = cursor.getString(i);
        } else if (name.equals("type")) {
            task.type = cursor.getInt(i);
        } else if (name.equals("date")) {
            task.date = cursor.getLong(i);
        } else if (name.equals("capacity")) {
            task.capacity = cursor.getLong(i);
        } else if (name.equals("status")) {
            task.status = cursor.getInt(i);
        } else if (name.equals("max")) {
            task.max = cursor.getInt(i);
        } else if (name.equals("current")) {
            task.current = cursor.getInt(i);
        } else if (name.equals("description") && cursor.getString(i) != null) {
            task.description = cursor.getString(i);
        } else if (name.equals("status_code")) {
            task.statusCode = cursor.getInt(i);
        }
    }

    /**
     * open() sits outside any try, so a failure to open the database propagates from here and from
     * the other writers instead of becoming a null or -1 result.
     */
    public long addTask(ContentValues values) {
        open();
        // Any task still marked as running (status 1) is moved to status -2 before the new one is added
        String sql = " update task set status = -2 where status = 1";
        dbStore.execSQL(sql);
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        long id = dbStore.insert("task", null, values);
        close();
        return id;
    }

    /**
     * Applies values to the task row whose _id is taskId; if no row matches, the table is left
     * unchanged.
     */
    public void updateTask(long taskId, ContentValues values) {
        open();
        dbStore.update("task", values, "_id= ?", new String[]{String.valueOf(taskId)});
        close();
    }

    /**
     * The increment happens inside SQL, so current is never read into Java first. For example,
     * current 4 becomes 5; an unknown id changes nothing.
     */
    public void increaseTaskProcessCount(long taskId) {
        open();
        String sql = " update task set current = current + 1  where _id = ? ";
        dbStore.execSQL(sql, new String[]{String.valueOf(taskId)});
        close();
    }

    public long addTaskDetail(ContentValues values) {
        open();
        long id = dbStore.insert("task_detail", null, values);
        close();
        return id;
    }

    /**
     * Despite the parameter name, taskId is matched against the task_detail row's own _id, not its
     * task_id column.
     */
    public void updateTaskDetail(long taskId, ContentValues values) {
        open();
        dbStore.update("task_detail", values, "_id= ?", new String[]{String.valueOf(taskId)});
        close();
    }

    /**
     * Returns every task_detail row whose task_id is taskId, in the order the query yields them.
     * An empty list means there are no rows, while null means the database could not be opened or
     * queried.
     */
    public ArrayList<ProgressTaskDetail> getTaskDetails(long taskId) {
        ArrayList<ProgressTaskDetail> ret = new ArrayList<>();
        try {
            open();
        } catch (SQLiteException e) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = dbStore.query(true, "task_detail", null, "task_id = ? ",
                    new String[]{String.valueOf(taskId)}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // moveToFirst has already placed the cursor on the first row, so each pass builds
                // one detail and then advances, until the cursor is past the last row.
                while (!cursor.isAfterLast()) {
                    ProgressTaskDetail taskDetail = new ProgressTaskDetail();
                    for (int i = cursor.getColumnCount() - 1; i >= 0; i--) {
                        setTaskDetailField(taskDetail, cursor, i);
                    }
                    ret.add(taskDetail);
                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            // Returning from inside the catch still runs the finally block, which closes the
            // cursor and the database.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return ret;
    }

    /**
     * Uses the same name-based mapping as setTaskField, but for detail rows. c_new, c_update and
     * c_delete fill the three counters, and string columns are skipped when NULL.
     */
    private void setTaskDetailField(ProgressTaskDetail taskDetaiil, Cursor cursor, int i) {
        String name = cursor.getColumnName(i);
        if (name.equals("_id")) {
            taskDetaiil.id = cursor.getLong(i);
        } else if (name.equals("task_id")) {
            taskDetaiil.taskId = cursor.getLong(i);
        } else if (name.equals("name") && cursor.getString(i) != null) {
            taskDetaiil.name = cursor.getString(i);
        } else if (name.equals("title") && cursor.getString(i) != null) {
            taskDetaiil.title = cursor.getString(i);
        } else if (name.equals("type")) {
            taskDetaiil.type = cursor.getInt(i);
        } else if (name.equals("date")) {
            taskDetaiil.date = cursor.getLong(i);
        } else if (name.equals("status")) {
            taskDetaiil.status = cursor.getInt(i);
        } else if (name.equals("c_new")) {
            taskDetaiil.newCount = cursor.getInt(i);
        } else if (name.equals("c_update")) {
            taskDetaiil.updateCount = cursor.getInt(i);
        } else if (name.equals("c_delete")) {
            taskDetaiil.deleteCount = cursor.getInt(i);
        } else if (name.equals("max")) {
            taskDetaiil.max = cursor.getInt(i);
        } else if (name.equals("current")) {
            taskDetaiil.current = cursor.getInt(i);
        } else if (name.equals("description") && cursor.getString(i) != null) {
            taskDetaiil.description = cursor.getString(i);
        } else if (name.equals("status_code")) {
            taskDetaiil.statusCode = cursor.getInt(i);
        }
    }

    /**
     * Nulling dbStore makes a second close a no-op.
     */
    public void close() {
        if (dbStore != null) {
            dbStore.close();
            dbStore = null;
        }
    }

    /**
     * Leaves the database open after the deletes, so the caller, including cleanup, must close it.
     */
    public void reset() {
        open();
        dbStore.delete("task_detail", null, null);
        dbStore.delete("task", null, null);
    }

    /**
     * Relies on reset() having opened dbStore and left it open. The data tables are then emptied
     * on that same connection, which is still open when this returns.
     */
    public void cleanup() {
        reset();
        dbStore.delete("calls", null, null);
        dbStore.delete("contacts", null, null);
        dbStore.delete("groups", null, null);
        dbStore.delete("note", null, null);
        dbStore.delete("notefolder", null, null);
        dbStore.delete("sms", null, null);
        dbStore.delete("smsbookmark", null, null);
    }

    /**
     * Each call fetches the helper's writable database again and overwrites dbStore.
     */
    public void open() {
        dbStore = mDatabaseHelper.getWritableDatabase();
    }
}
