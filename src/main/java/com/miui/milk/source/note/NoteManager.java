/*
 * Moves notes and folders between the notes content provider and protobuf messages for backup and
 * restore. Loading reads a note row into a NoteEntity and resolves its folder title through
 * loadNoteFolder. It then adds each data row and copies attachments other than text and call notes
 * out of the provider into the attachment directory. Adding runs the other way: it inserts the
 * note, then its data rows, then writes each attachment file back into the new data row. Folders
 * are linked by title rather than id, so getNoteFolderId looks the title up locally when a note is
 * added or checked by shouldRestore. setNoteAttachDir must be called before any path that reaches
 * attachment handling, because both directions resolve files against mNoteAttachDir.
 */
package com.miui.milk.source.note;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileUtils;
import android.text.TextUtils;

import com.miui.milk.model.NoteProtos.NoteData;
import com.miui.milk.model.NoteProtos.NoteEntity;
import com.miui.milk.model.NoteProtos.NoteFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import miui.provider.Notes;

public class NoteManager {

    private ContentResolver mResolver;
    /**
     * Root directory for attachment files; it stays null until setNoteAttachDir is called, and
     * getAttachFile rejects any name that resolves outside it.
     */
    private File mNoteAttachDir;

    public NoteManager(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * 设置笔记附件文件夹
     */
    public void setNoteAttachDir(File noteAttachDir) {
        mNoteAttachDir = noteAttachDir;
    }

    /**
     * 根据id加载笔记文件夹数据
     */
    public NoteFolder loadNoteFolder(long id) {
        NoteFolder.Builder folderBuilder = NoteFolder.newBuilder();
        Cursor cursor = null;
        try {
            // Matches by _id only, with no type filter, and copies only the columns
            // setNoteFolderField knows.
            cursor = mResolver.query(Notes.CONTENT_NOTE_URI, null, "_id= ? ", new String[] {
                    String.valueOf(id)
            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getColumnCount();
                // Columns are walked from last to first; the order doesn't matter because each
                // column name sets its own builder field.
                for (int i = count - 1; i >= 0; i--) {
                    setNoteFolderField(folderBuilder, cursor, i);
                }
            } else {
                // No matching row yields null rather than an empty folder.
                return null;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return folderBuilder.build();
    }

    /**
     * 根据文件夹标题加载文件夹数据
     */
    public NoteFolder loadNoteFolderByTitle(String title) {
        NoteFolder.Builder folderBuilder = NoteFolder.newBuilder();
        Cursor cursor = null;
        try {
            // Uses the sync-adapter URI and type 1, the type addNoteFolder writes for folders. If
            // several folders share the title, only the first row is used.
            cursor = mResolver.query(Notes.CONTENT_NOTE_URI_FOR_SYNC_ADAPTER, null, "subject= ? and type = 1",
                    new String[] {
                            title
                    }, null);

            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getColumnCount();
                for (int i = count - 1; i >= 0; i--) {
                    setNoteFolderField(folderBuilder, cursor, i);
                }
                int index = cursor.getColumnIndex("parent_id");
                // A folder under parent -3 is moved back to the root and marked as locally modified
                if (cursor.getLong(index) == -3L) {
                    ContentValues values = new ContentValues();
                    values.put("parent_id", 0);
                    values.put("local_modified", 1);
                    // The update targets the folder's own _id, which is taken from the luid
                    // already copied into the builder.
                    Uri uri = Notes.CONTENT_NOTE_URI.buildUpon().appendPath(folderBuilder.getLuid()).build();
                    int updateNum = mResolver.update(uri, values, null, null);
                    // If the move touches no rows, the whole lookup returns null, and
                    // getNoteFolderId then falls back to folder id 0.
                    if (updateNum <= 0) {
                        return null;
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return folderBuilder.build();
    }

    /**
     * Copies the folder columns it recognises into the builder and ignores the others. A null
     * subject is skipped, so that field stays unset.
     */
    private void setNoteFolderField(NoteFolder.Builder builder, Cursor cursor, int i) {
        String columnName = cursor.getColumnName(i);
        if (columnName.equals("_id")) {
            builder.setLuid(String.valueOf(cursor.getLong(i)));
        } else if (columnName.equals("alert_date")) {
            builder.setAlertDate(cursor.getLong(i));
        } else if (columnName.equals("bg_color_id")) {
            builder.setBgColorId(cursor.getInt(i));
        } else if (columnName.equals("created_date")) {
            builder.setCreatedDate(cursor.getLong(i));
        } else if (columnName.equals("modified_date")) {
            builder.setModifiedDate(cursor.getLong(i));
        } else if (columnName.equals("has_attachment")) {
            builder.setHasAttachment(cursor.getInt(i) != 0);
        } else if (columnName.equals("subject")) {
            if (cursor.getString(i) != null) {
                builder.setSubject(cursor.getString(i));
            }
        }
    }

    /**
     * Decides whether a backed-up note should be inserted. Any data row that is not a call note
     * and has empty content rejects it. Otherwise it looks for type 0 notes in the same local
     * folder with the same snippet, and finding none means restore. If the note carries a
     * call-note phone number, it is restored unless one of those notes has the same number.
     * Without a number, a snippet match alone counts as a duplicate. Example: snippet "hi" with
     * number 123, where the existing "hi" note has 456, gives true.
     */
    public boolean shouldRestore(NoteEntity entity) throws IOException {
        String phoneNum = null;
        for (NoteData data : entity.getDataList()) {
            boolean isCallNote = TextUtils.equals(data.getMimeType(), "vnd.android.cursor.item/call_note");
            if (isCallNote) {
                // With several call-note rows, the data3 of the last one wins.
                phoneNum = data.getData3();
            } else if (TextUtils.isEmpty(data.getContent())) {
                return false;
            }
        }
        // Resolving the folder can also move a folder parented at -3 back to the root, as a side
        // effect of loadNoteFolderByTitle.
        long folderId = getNoteFolderId(entity);
        ArrayList<Long> noteIds = getNoteIdBySnippet(folderId, entity.getSnippet());
        if (noteIds == null) {
            return true;
        }
        if (!TextUtils.isEmpty(phoneNum)) {
            for (Long id : noteIds) {
                if (TextUtils.equals(phoneNum, getPhoneNumByNoteId(id))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when nothing matches; shouldRestore treats null as meaning
     * no duplicate exists.
     */
    private ArrayList<Long> getNoteIdBySnippet (long folderId, String snippet) {
        ArrayList<Long> noteIds = null;
        Cursor cursor = mResolver.query(Notes.CONTENT_NOTE_URI, new String[]{
                "_id"
        }, "snippet=? AND type=? AND parent_id=?",
                new String[]{snippet, Integer.toString(0),
                        Long.toString(folderId)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                noteIds = new ArrayList<>();
                do {
                    noteIds.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return noteIds;
    }

    /**
     * Returns data3 from the note's first call-note data row, or null when the note has no such
     * row.
     */
    private String getPhoneNumByNoteId(long noteId) {
        String phoneNum = null;
        Cursor cursor = mResolver.query(Notes.CONTENT_DATA_URI, new String[]{
                "data3"
        }, "note_id=? AND mime_type=?", new String[]{
                String.valueOf(noteId),
                "vnd.android.cursor.item/call_note"
        }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                phoneNum = cursor.getString(0);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return phoneNum;
    }

    /**
     * 根据id读取笔记数据
     */
    public NoteEntity loadNoteEntity(long id) throws IOException {
        // Builds the entity from the note row with this _id and returns null when that row is
        // missing. The note cursor is closed in the finally block before loadNoteData opens its
        // own cursor for the data rows.
        NoteEntity.Builder noteBuilder = NoteEntity.newBuilder();
        Cursor cursor = null;
        try {
            cursor = mResolver.query(Notes.CONTENT_NOTE_URI, null, "_id= ? ", new String[] {
                    String.valueOf(id)
            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getColumnCount();
                for (int i = count - 1; i >= 0; i--) {
                    setNoteEntityField(noteBuilder, cursor, i);
                }
                // getColumnIndexOrThrow sends a result lacking these columns into the catch, so
                // the entity is then built without folder information.
                long parentId = cursor.getLong(cursor.getColumnIndexOrThrow("parent_id"));
                long originParentId = cursor.getLong(cursor.getColumnIndexOrThrow("origin_parent_id"));
                // Parent -2 is carried as folderType -2 with no folder title; getNoteFolderId maps
                // it back to parent -2 on restore.
                if (parentId == -2L) {
                    noteBuilder.setFolderType(-2);
                } else {
                    // A non-positive parent becomes 0, and a positive origin_parent_id then
                    // overrides it. Example: parent -3 with origin 5 loads folder 5; parent 7 with
                    // origin 0 loads folder 7; parent -3 with origin 0 sets no folder title.
                    parentId = parentId > 0 ? parentId : 0;
                    parentId = originParentId > 0 ? originParentId : parentId;
                    if (parentId > 0) {
                        NoteFolder folder = loadNoteFolder(parentId);
                        String title = folder.getSubject();
                        if (title != null && title.length() > 0)
                            noteBuilder.setFolderTitle(title);
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the finally block, so data rows are still loaded when reading the note's
        // columns threw.
        loadNoteData(noteBuilder, id);
        return noteBuilder.build();
    }

    public NoteEntity loadNoteEntityByDate(long createDate, long modifyDate) throws IOException {
        NoteEntity.Builder noteBuilder = NoteEntity.newBuilder();
        Cursor cursor = null;
        try {
            // Works like loadNoteEntity, but finds a type 0 note by exact created and modified
            // dates; the first match is used.
            cursor = mResolver.query(Notes.CONTENT_NOTE_URI, null,
                    "created_date = ? AND modified_date = ? AND type = 0", new String[] {
                            String.valueOf(createDate), String.valueOf(modifyDate)
            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getColumnCount();
                for (int i = count - 1; i >= 0; i--) {
                    setNoteEntityField(noteBuilder, cursor, i);
                }
                long parentId = cursor.getLong(cursor.getColumnIndexOrThrow("parent_id"));
                long originParentId = cursor.getLong(cursor.getColumnIndexOrThrow("origin_parent_id"));
                if (parentId == -2L) {
                    noteBuilder.setFolderType(-2);
                } else {
                    parentId = parentId > 0 ? parentId : 0;
                    parentId = originParentId > 0 ? originParentId : parentId;
                    if (parentId > 0) {
                        NoteFolder folder = loadNoteFolder(parentId);
                        String title = folder.getSubject();
                        if (title != null && title.length() > 0)
                            noteBuilder.setFolderTitle(title);
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Data rows are looked up by the _id just copied into luid, so the query result must
        // contain that column.
        loadNoteData(noteBuilder, Long.parseLong(noteBuilder.getLuid()));
        return noteBuilder.build();
    }

    /**
     * Works like setNoteFolderField, but copies snippet and stick_date instead of subject; null
     * snippets are skipped.
     */
    private void setNoteEntityField(NoteEntity.Builder builder, Cursor cursor, int i) {
        String columnName = cursor.getColumnName(i);
        if (columnName.equals("_id")) {
            builder.setLuid(String.valueOf(cursor.getLong(i)));
        } else if (columnName.equals("alert_date")) {
            builder.setAlertDate(cursor.getLong(i));
        } else if (columnName.equals("bg_color_id")) {
            builder.setBgColorId(cursor.getInt(i));
        } else if (columnName.equals("created_date")) {
            builder.setCreatedDate(cursor.getLong(i));
        } else if (columnName.equals("modified_date")) {
            builder.setModifiedDate(cursor.getLong(i));
        } else if (columnName.equals("has_attachment")) {
            builder.setHasAttachment(cursor.getInt(i) != 0);
        } else if (columnName.equals("snippet")) {
            if (cursor.getString(i) != null) {
                builder.setSnippet(cursor.getString(i));
            }
        } else if (columnName.equals("stick_date")) {
            builder.setStickDate(cursor.getLong(i));
        }
    }

    /**
     * Adds one NoteData per data row of the note and backs up each row's attachment as it goes.
     * Unlike the other loaders, any exception here is rethrown as an IOException instead of being
     * dropped.
     */
    private void loadNoteData(NoteEntity.Builder builder, long id) throws IOException {
        Cursor cursor = null;
        try {
            cursor = mResolver.query(Notes.CONTENT_DATA_URI, null, "note_id= ? ", new String[] {
                    String.valueOf(id)
            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    NoteData.Builder dataBuilder = NoteData.newBuilder();
                    setTextField(cursor, dataBuilder);
                    backupAttachmentIfNeed(cursor);
                    builder.addData(dataBuilder);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            throw new IOException("Cannot load note data");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies data columns into the builder. data1 and data2 are read as longs, data3 to data5 as
     * strings, and null strings are skipped.
     */
    private void setTextField(Cursor cursor, NoteData.Builder dataBuilder) {
        int count = cursor.getColumnCount();
        for (int i = count - 1; i >= 0; i--) {
            String columnName = cursor.getColumnName(i);
            if (columnName.equals("mime_type")) {
                if (cursor.getString(i) != null) {
                    dataBuilder.setMimeType(cursor.getString(i));
                }
            } else if (columnName.equals("created_date")) {
                dataBuilder.setCreatedDate(cursor.getLong(i));
            } else if (columnName.equals("modified_date")) {
                dataBuilder.setModifiedDate(cursor.getLong(i));
            } else if (columnName.equals("content")) {
                if (cursor.getString(i) != null) {
                    dataBuilder.setContent(cursor.getString(i));
                }
            } else if (columnName.equals("data1")) {
                dataBuilder.setData1(cursor.getLong(i));
            } else if (columnName.equals("data2")) {
                dataBuilder.setData2(cursor.getLong(i));
            } else if (columnName.equals("data3")) {
                if (cursor.getString(i) != null) {
                    dataBuilder.setData3(cursor.getString(i));
                }
            } else if (columnName.equals("data4")) {
                if (cursor.getString(i) != null) {
                    dataBuilder.setData4(cursor.getString(i));
                }
            } else if (columnName.equals("data5")) {
                if (cursor.getString(i) != null) {
                    dataBuilder.setData5(cursor.getString(i));
                }
            }
        }
    }

    /**
     * Text and call-note rows carry no file. For any other row, content holds the attachment's
     * file name. The provider's stream for this data row is copied to that name under the
     * attachment directory. A name that resolves outside the directory is skipped.
     */
    private void backupAttachmentIfNeed(Cursor cursor) {
        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        if ("vnd.android.cursor.item/text_note".equals(mimeType)
                || "vnd.android.cursor.item/call_note".equals(mimeType)) {
            return;
        }

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String attacheName = cursor.getString(cursor.getColumnIndex("content"));

        File attachFile = getAttachFile(attacheName);
        if (attachFile == null) {
            return;
        }

        InputStream inputStream = null;
        try {
            Uri noteDataUri = ContentUris.withAppendedId(Notes.CONTENT_DATA_URI, Integer.valueOf(id));
            inputStream = mResolver.openInputStream(noteDataUri);
            if (inputStream != null) {
                // Writes the whole provider stream into the target file.
                FileUtils.copyToFile(inputStream, attachFile);
            }
        } catch (IllegalArgumentException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 添加笔记文件夹
     */
    public long addNoteFolder(NoteFolder noteFolder) throws IOException {
        // A folder needs a title, because notes find their folder by title on restore.
        String title = noteFolder.getSubject();
        if (TextUtils.isEmpty(title)) {
            throw new IOException("Cannot create note folder which has empty title");
        }
        ContentValues cv = prepareFolderContentValues(noteFolder);
        Uri uri = mResolver.insert(Notes.CONTENT_NOTE_URI, cv);
        // parseId reads the new row's id from the returned URI.
        long id = ContentUris.parseId(uri);
        return id;
    }

    /**
     * Type 1 marks the row as a folder. No parent_id is written.
     */
    private ContentValues prepareFolderContentValues(NoteFolder noteFolder) {
        ContentValues cv = new ContentValues();
        cv.put("type", 1);
        cv.put("alert_date", noteFolder.getAlertDate());
        cv.put("bg_color_id", noteFolder.getBgColorId());
        cv.put("created_date", noteFolder.getCreatedDate());
        cv.put("modified_date", noteFolder.getModifiedDate());
        cv.put("has_attachment", noteFolder.getHasAttachment() ? 1 : 0);
        String title = noteFolder.getSubject();
        if (title != null) {
            cv.put("subject", title);
        }
        return cv;
    }

    /**
     * 添加笔记数据
     */
    public long addNoteEntity(NoteEntity noteEntity) {
        // The note row is inserted first, so its new id can be given to each data row.
        ContentValues cv = prepareNoteContentValues(noteEntity);
        Uri uri = mResolver.insert(Notes.CONTENT_NOTE_URI, cv);
        long noteId = ContentUris.parseId(uri);
        for (NoteData data : noteEntity.getDataList()) {
            addNoteData(data, noteId);
        }
        return noteId;
    }

    /**
     * Type 0 marks a note. parent_id comes from resolving the folder title, not from any id stored
     * in the backup.
     */
    private ContentValues prepareNoteContentValues(NoteEntity noteEntity) {
        ContentValues cv = new ContentValues();
        cv.put("type", 0);
        cv.put("alert_date", noteEntity.getAlertDate());
        cv.put("bg_color_id", noteEntity.getBgColorId());
        cv.put("created_date", noteEntity.getCreatedDate());
        cv.put("modified_date", noteEntity.getModifiedDate());
        cv.put("has_attachment", noteEntity.getHasAttachment() ? 1 : 0);
        if (noteEntity.getSnippet() != null) {
            cv.put("snippet", noteEntity.getSnippet());
        }
        cv.put("parent_id", getNoteFolderId(noteEntity));
        cv.put("stick_date", noteEntity.getStickDate());
        return cv;
    }

    /**
     * Maps a backup's folder reference to a local folder id. Folder type -2 gives -2, and a
     * non-empty title matching a local folder gives that folder's id. Anything else, including an
     * unknown title, gives 0.
     */
    private long getNoteFolderId(NoteEntity entity) {
        long folderId = 0;
        if (entity.hasFolderType() && entity.getFolderType() == -2) {
            folderId = -2L;
        } else if (entity.hasFolderTitle()) {
            String title = entity.getFolderTitle();
            if (!TextUtils.isEmpty(title)) {
                NoteFolder folder = loadNoteFolderByTitle(title);
                if (folder != null)
                    folderId = Long.parseLong(folder.getLuid());
            }
        }
        return folderId;
    }

    /**
     * 添加笔记关联的数据
     */
    public long addNoteData(NoteData data, long noteId) {
        ContentValues cv = prepareDataContentValues(data, noteId);
        Uri uri = mResolver.insert(Notes.CONTENT_DATA_URI, cv);
        // The attachment is written only after the insert, because its provider stream is
        // addressed by the new data id.
        long dataId = ContentUris.parseId(uri);
        restoreAttachmentIfNeed(dataId, data.getMimeType(), data.getContent());
        return dataId;
    }

    /**
     * data1 to data5 are written only when they are set in the message, so absent fields are left
     * out of the row rather than stored as default values.
     */
    private ContentValues prepareDataContentValues(NoteData data, long noteId) {
        ContentValues cv = new ContentValues();
        cv.put("note_id", noteId);
        if (data.getMimeType() != null) {
            cv.put("mime_type", data.getMimeType());
        }
        cv.put("created_date", data.getCreatedDate());
        cv.put("modified_date", data.getModifiedDate());
        if (data.getContent() != null) {
            cv.put("content", data.getContent());
        }
        if (data.hasData1()) {
            cv.put("data1", data.getData1());
        }
        if (data.hasData2()) {
            cv.put("data2", data.getData2());
        }
        if (data.hasData3()) {
            cv.put("data3", data.getData3());
        }
        if (data.hasData4()) {
            cv.put("data4", data.getData4());
        }
        if (data.hasData5()) {
            cv.put("data5", data.getData5());
        }
        return cv;
    }

    /**
     * Does the reverse of backupAttachmentIfNeed. For rows other than text and call notes, it
     * copies the named file from the attachment directory into the new data row's provider stream.
     * The copy runs only when the file exists and uses 8192-byte chunks.
     */
    private void restoreAttachmentIfNeed(long dataId, String mimeType, String content) {
        if ("vnd.android.cursor.item/text_note".equals(mimeType)
                || "vnd.android.cursor.item/call_note".equals(mimeType)) {
            return;
        }

        File attachFile = getAttachFile(content);
        if (attachFile == null || !attachFile.exists()) {
            return;
        }

        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            Uri noteDataUri = ContentUris.withAppendedId(Notes.CONTENT_DATA_URI, Long.valueOf(dataId));
            outputStream = mResolver.openOutputStream(noteDataUri, "w");
            if (outputStream != null) {
                inputStream = new FileInputStream(attachFile);
                byte[] cache = new byte[8192];
                int numRead;
                // read returns -1 at end of file, which ends the loop.
                while ((numRead = inputStream.read(cache)) > 0) {
                    outputStream.write(cache, 0, numRead);
                }
            }
        } catch (IllegalArgumentException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failed close on one still lets the other
            // be closed.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Joins the name onto the directory and accepts the result only if its canonical path stays
     * inside the directory's canonical path. The separator is appended first, so a sibling such as
     * /d/att2 doesn't pass as a child of /d/att. A name like ../x resolves outside and gives null,
     * and so does an IOException while resolving paths.
     */
    private File getAttachFile(String name) {
        String dirPath = mNoteAttachDir.getAbsolutePath();
        File attachFile = new File(dirPath + "/" + name);
        try {
            String basePath = new File(dirPath).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!attachFile.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return attachFile;
    }

    /**
     * 指定时间笔记是否存在
     */
    public boolean exists(long createTime, long modifyTime, int type) {
        String [] cols = new String[] {
                "_id"
        };
        // Only the _id column is fetched, since the result depends only on whether a row exists.
        Cursor cursor = mResolver.query(Notes.CONTENT_NOTE_URI, cols,
                "created_date = ? AND modified_date = ? AND type = ? ", new String[] {
                        String.valueOf(createTime), String.valueOf(modifyTime), String.valueOf(type)
        }, null);
        boolean result = false;
        try {
            if (cursor != null) {
                // True when at least one row has exactly these dates and this type; false when the
                // cursor is null.
                result = cursor.moveToFirst();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 判断指定类型的笔记是否为空
     */
    public boolean isEmpty(int type) {
        // Starts as true, so a null cursor reports the type as empty.
        boolean result = true;
        Cursor cursor = mResolver.query(Notes.CONTENT_NOTE_URI, new String[] {
                "_id"
        }, "type = " + type, null, null);
        try {
            if (cursor != null) {
                result = !cursor.moveToFirst();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 获取本地笔记数量
     */
    public int getLocalNoteCount() {
        // Counts rows of type 0, the type that notes are inserted with. Returns 0 when the cursor
        // is null or the query throws.
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = mResolver.query(Notes.CONTENT_NOTE_URI, new String[] { "_id" },
                    "type = 0", null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 根据笔记类型获取笔记ID列表
     */
    public Vector<String> prepareIdsByType(int type) {
        // Collects the _id of each row of the given type as a string, in cursor order. The vector
        // is empty when there are no such rows or the query fails.
        Vector<String> ids = new Vector<String>();
        Cursor cursor = null;
        try {
            cursor = mResolver.query(Notes.CONTENT_NOTE_URI, new String[]{"_id"},
                    "type = " + type, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
                while (!cursor.isAfterLast()) {
                    String id = String.valueOf(cursor.getLong(idColumnIndex));
                    ids.add(id);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

}
