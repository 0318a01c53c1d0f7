/*
 * Keeps one SQLiteOpenHelper for the database backup.db at schema version 1, holding two tables:
 * one row per NAS transfer item and one per NAS task. On API 28 and later, the open parameters
 * built in the static block are applied in the constructor, before any connection is opened. These
 * parameters are WAL journaling, NORMAL synchronous mode and a 30-second idle timeout. onCreate
 * and resetNASTable both drop and recreate the same two tables with identical columns; the reset
 * does this inside one transaction, and onUpgrade changes nothing. The short column name constants
 * are the names stored in the schema, so queries and ContentValues must use them.
 */
package com.miui.backup.nas;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.miui.backup.utils.LogUtils;

public class NASBackupDataBase extends SQLiteOpenHelper {
    private static final String TAG = "NASBackupDataBase";

    /**
     * Null below API 28, because the static block only builds it from 28 on; the constructor
     * checks both the API level and null before using it.
     */
    public static SQLiteDatabase.OpenParams PERFORMANCE_CONFIG;
    public static final String TABLE_NAS_ITEMS = "nas_items";
    public static final String TABLE_NAS_TASK = "nas_task";

    public static final String ITEM_ROW_ID = "row_id";
    public static final String ITEM_PACKAGE_NAME = "p_n";
    public static final String ITEM_BAK_FILE_PATH = "b_f_p";
    public static final String ITEM_SPLIT_FILE_PATH = "s_f_p";
    public static final String ITEM_REMOTE_FILE_PATH = "r_f_p";
    public static final String ITEM_TOTAL_SIZE = "t_s";
    public static final String ITEM_FEATURE = "f";
    public static final String ITEM_PROGRESS = "p";
    public static final String ITEM_TYPE = "t";
    public static final String ITEM_STATE = "b_s";
    public static final String ITEM_ERROR = "b_e";
    public static final String ITEM_TASKID = "tr_i";
    public static final String ITEM_TRANSFER_TASK_ID = "tr_t_i";
    public static final String ITEM_CURRENT_TRANSFER_INDEX = "c_t_i";
    public static final String ITEM_TRANSFER_SIZE = "tr_s";
    public static final String ITEM_COMPLETED_SIZE = "tr_c_s";

    public static final String TASK_DEVICE_ID = "t_d_i";
    public static final String TASK_DEVICE_NAME = "t_d_n";
    public static final String TASK_IS_BACKUP = "t_i_b";
    public static final String TASK_DESCRIPTOR_PATH = "t_d_p";
    public static final String TASK_BACKUP_TIME = "t_b_t";
    public static final String TASK_TOTAL_SIZE = "t_ts";
    private static NASBackupDataBase INSTANCE;

    /**
     * The first Context passed creates the instance; later calls return that same instance and
     * ignore their argument.
     */
    public static NASBackupDataBase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (NASBackupDataBase.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NASBackupDataBase(context);
                }
            }
        }
        return INSTANCE;
    }

    static {
        if (Build.VERSION.SDK_INT >= 28) {
            // OpenParams.Builder exists only from API 28, hence the guard; the flags apply to
            // every connection the helper opens.
            PERFORMANCE_CONFIG = new SQLiteDatabase.OpenParams.Builder()
                    .setOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING)
                    .setIdleConnectionTimeout(30000L) // 连接空闲时间30秒
                    .setJournalMode("WAL") // 使用WAL模式
                    .setSynchronousMode("NORMAL") // 平衡性能和安全性
                    .build();
        }
    }

    private NASBackupDataBase(Context context) {
        // The null cursor factory gives default cursors; the database file is created lazily on
        // the first getReadableDatabase or getWritableDatabase call, not here.
        super(context, "backup.db", null, 1);
        LogUtils.d(TAG, "new NASBackupDataBase");
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                if (PERFORMANCE_CONFIG != null) {
                    // setOpenParams is accepted only before the database is first opened, which is
                    // why it sits in the constructor; an exception is logged and the helper keeps
                    // its default open settings.
                    setOpenParams(PERFORMANCE_CONFIG);
                    LogUtils.d(TAG, "set best config");
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "best config fail ", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.d(TAG, "create backupDatabase");
        // Dropping first lets the CREATE succeed even if a table of that name is already in the
        // file.
        String dropBackupItemsTableSql = "DROP TABLE IF EXISTS " + TABLE_NAS_ITEMS + ";";
        db.execSQL(dropBackupItemsTableSql);
        // SQLite gives the LONG type name NUMERIC affinity, so sizes are kept as integers; the
        // package and the three path columns are the only nullable ones.
        String createBackupItemsTableSql =
                "CREATE TABLE " + TABLE_NAS_ITEMS + "("
                        + ITEM_PACKAGE_NAME + " TEXT, "
                        + ITEM_BAK_FILE_PATH + " TEXT, "
                        + ITEM_SPLIT_FILE_PATH + " TEXT, "
                        + ITEM_REMOTE_FILE_PATH + " TEXT, "
                        + ITEM_TOTAL_SIZE + " LONG NOT NULL, "
                        + ITEM_FEATURE + " INTEGER NOT NULL, "
                        + ITEM_PROGRESS + " INTEGER NOT NULL, "
                        + ITEM_TYPE + " INTEGER NOT NULL, "
                        + ITEM_STATE + " INTEGER NOT NULL, "
                        + ITEM_ERROR + " INTEGER NOT NULL, "
                        + ITEM_TASKID + " TEXT NOT NULL, "
                        + ITEM_TRANSFER_TASK_ID + " TEXT NOT NULL, "
                        + ITEM_CURRENT_TRANSFER_INDEX + " INTEGER NOT NULL, "
                        + ITEM_TRANSFER_SIZE + " LONG NOT NULL, "
                        + ITEM_COMPLETED_SIZE + " LONG NOT NULL " + " );";
        db.execSQL(createBackupItemsTableSql);

        String dropBackupTaskTableSql = "DROP TABLE IF EXISTS " + TABLE_NAS_TASK + ";";
        db.execSQL(dropBackupTaskTableSql);
        // Only the descriptor path may be null in a task row.
        String createBackupTaskTableSql =
                "CREATE TABLE " + TABLE_NAS_TASK + "("
                        + TASK_DEVICE_ID + " TEXT NOT NULL, "
                        + TASK_DEVICE_NAME + " TEXT NOT NULL, "
                        + TASK_IS_BACKUP + " INTEGER NOT NULL, "
                        + TASK_DESCRIPTOR_PATH + " TEXT, "
                        + TASK_BACKUP_TIME + " LONG NOT NULL, "
                        + TASK_TOTAL_SIZE + " LONG NOT NULL " + " );";
        db.execSQL(createBackupTaskTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done: both tables are left as they are, whatever the old and new version
        // numbers.
        LogUtils.d(TAG, "onUpgrade"
                + ", oldVersion: " + oldVersion
                + " newVersion: " + newVersion);
    }

    /**
     * Discards every stored item and task row by dropping and recreating both tables; the column
     * lists must stay identical to onCreate, since either path can produce the tables a later open
     * sees.
     */
    public void resetNASTable() {
        LogUtils.d(TAG, "resetNASTable");
        SQLiteDatabase db = getWritableDatabase();
        // All four statements run in one transaction: if any execSQL throws, endTransaction runs
        // without setTransactionSuccessful and rolls everything back, leaving the old tables and
        // rows in place.
        db.beginTransaction();
        try {
            String dropBackupItemsTableSql = "DROP TABLE IF EXISTS " + TABLE_NAS_ITEMS + ";";
            db.execSQL(dropBackupItemsTableSql);
            String createBackupItemsTableSql =
                    "CREATE TABLE " + TABLE_NAS_ITEMS + "("
                            + ITEM_PACKAGE_NAME + " TEXT, "
                            + ITEM_BAK_FILE_PATH + " TEXT, "
                            + ITEM_SPLIT_FILE_PATH + " TEXT, "
                            + ITEM_REMOTE_FILE_PATH + " TEXT, "
                            + ITEM_TOTAL_SIZE + " LONG NOT NULL, "
                            + ITEM_FEATURE + " INTEGER NOT NULL, "
                            + ITEM_PROGRESS + " INTEGER NOT NULL, "
                            + ITEM_TYPE + " INTEGER NOT NULL, "
                            + ITEM_STATE + " INTEGER NOT NULL, "
                            + ITEM_ERROR + " INTEGER NOT NULL, "
                            + ITEM_TASKID + " TEXT NOT NULL, "
                            + ITEM_TRANSFER_TASK_ID + " TEXT NOT NULL, "
                            + ITEM_CURRENT_TRANSFER_INDEX + " INTEGER NOT NULL, "
                            + ITEM_TRANSFER_SIZE + " LONG NOT NULL, "
                            + ITEM_COMPLETED_SIZE + " LONG NOT NULL " + " );";
            db.execSQL(createBackupItemsTableSql);

            String dropBackupTaskTableSql = "DROP TABLE IF EXISTS " + TABLE_NAS_TASK + ";";
            db.execSQL(dropBackupTaskTableSql);
            String createBackupTaskTableSql =
                    "CREATE TABLE " + TABLE_NAS_TASK + "("
                            + TASK_DEVICE_ID + " TEXT NOT NULL, "
                            + TASK_DEVICE_NAME + " TEXT NOT NULL, "
                            + TASK_IS_BACKUP + " INTEGER NOT NULL, "
                            + TASK_DESCRIPTOR_PATH + " TEXT, "
                            + TASK_BACKUP_TIME + " LONG NOT NULL, "
                            + TASK_TOTAL_SIZE + " LONG NOT NULL " + ") ;";
            db.execSQL(createBackupTaskTableSql);
            // Marks the work for commit; the commit itself happens in endTransaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 查询表中是否存在列
     */
    private boolean checkColumnExists(SQLiteDatabase db, String table_name, String columnName) {
        // Finds the table's row in sqlite_master and matches the column name as a substring of its
        // stored CREATE statement. For example, ("nas_items", "tr_c_s") uses the pattern %tr_c_s%,
        // which the nas_items statement contains, so the result is true.
        boolean result = false;
        Cursor cursor = null;
        try {
            String selection = "name = ? and sql like ?";
            String[] params = new String[]{table_name, "%" + columnName + "%"};
            // Both values are bound as parameters, so neither name is spliced into the SQL text;
            // any query error is logged and leaves the result false, and the cursor is closed in
            // finally.
            cursor = db.rawQuery("select * from sqlite_master where " + selection, params);
            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "checkColumnExists2..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        LogUtils.i(TAG, "check " + columnName + " exist = " + result);
        return result;
    }
}
