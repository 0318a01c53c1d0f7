/*
 * Migrates a notes backup message from an older format version by running a folder pass and a note
 * pass over mutable copies of its lists, then reassembling them under the unchanged version
 * number. Both passes act only on versions below 13. Below 9 they also sort by modified date, and
 * the folder pass moves the subject out of the snippet. The note pass regroups each note's data
 * into call entries, attachment entries and one text entry, turning each attachment into a JPEG
 * thumbnail named after its digest and pointing the text at that name.
 */
package com.miui.milk.source.note;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.miui.milk.model.NoteProtos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import miui.net.CloudCoder;
import miui.provider.Notes;

public class NoteUtils {

    /**
     * Builds a new message rather than changing the input: both lists are copied into ArrayLists
     * that the passes rewrite in place. The version is copied as it was, so the result still
     * reports the old version.
     */
    public static NoteProtos.Notes upgrade(NoteProtos.Notes notes, File noteAttachDir) {
        NoteProtos.Notes.Builder notesBuilder = NoteProtos.Notes.newBuilder();
        notesBuilder.setVersion(notes.getVersion());
        List<NoteProtos.NoteFolder> folders = new ArrayList<>(notes.getFolderList());
        upgradeFolders(notes.getVersion(), folders, noteAttachDir);
        notesBuilder.addAllFolder(folders);
        List<NoteProtos.NoteEntity> entitys = new ArrayList<>(notes.getNoteList());
        upgradeNotes(notes.getVersion(), entitys, noteAttachDir);
        notesBuilder.addAllNote(entitys);
        return notesBuilder.build();
    }

    private static void upgradeFolders(int oldVersion, List<NoteProtos.NoteFolder> folders,
            File noteAttachDir) {
        // Versions 13 and above leave the list exactly as it was.
        if (oldVersion < 13) {
            if (oldVersion < 9) {
                Collections.sort(folders, new Comparator<NoteProtos.NoteFolder>() {
                    @Override
                    public int compare(NoteProtos.NoteFolder lhs, NoteProtos.NoteFolder rhs) {
                        // Sorts by ascending modified date and folds the long difference to -1, 0
                        // or 1, because casting it to int could flip the sign for large gaps.
                        long result = lhs.getModifiedDate() - rhs.getModifiedDate();
                        return result > 0 ? 1 : (result == 0 ? 0 : -1);
                    }
                });
            }
            ListIterator<NoteProtos.NoteFolder> iterator = folders.listIterator();
            while (iterator.hasNext()) {
                NoteProtos.NoteFolder oldFolder = iterator.next();
                NoteProtos.NoteFolder.Builder folderBuilder = NoteProtos.NoteFolder
                        .newBuilder(oldFolder);
                // in versions <= 8, the original note folder subject is stored
                // in snippet
                if (oldVersion < 9 && TextUtils.isEmpty(oldFolder.getSubject())) {
                    // Runs only when the subject is empty, so a folder that already has a subject
                    // keeps both fields. For example, subject "" with snippet "Work" becomes
                    // subject "Work" with snippet "".
                    folderBuilder.setSubject(oldFolder.getSnippet());
                    folderBuilder.setSnippet("");
                }
                // Messages are immutable, so the rebuilt folder is written back at the same
                // position through the iterator.
                iterator.set(folderBuilder.build());
            }
        }
    }

    /**
     * Resolves both paths canonically, which collapses `..` segments and links before the prefix
     * test. A separator is appended to the base so that a sibling like `/attach2/x` is not taken
     * as inside `/attach`. An IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, String path) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static void upgradeNotes(int oldVersion, final List<NoteProtos.NoteEntity> notes,
            File noteAttachDir) {
        if (oldVersion < 13) {
            if (oldVersion < 9) {
                // sort notes in modified date order
                Collections.sort(notes, new Comparator<NoteProtos.NoteEntity>() {
                    @Override
                    public int compare(NoteProtos.NoteEntity lhs, NoteProtos.NoteEntity rhs) {
                        long result = lhs.getModifiedDate() - rhs.getModifiedDate();
                        return result > 0 ? 1 : (result == 0 ? 0 : -1);
                    }
                });
            }
            ListIterator<NoteProtos.NoteEntity> iterator = notes.listIterator();
            while (iterator.hasNext()) {
                NoteProtos.NoteEntity oldNote = iterator.next();
                NoteProtos.NoteEntity.Builder noteBuilder = NoteProtos.NoteEntity.newBuilder(oldNote);
                // in versions <= 12, attached images are replaced by thumbnails
                // named after their digest
                if (oldVersion < 13) {
                    // The old data is cleared so the note ends up with kept call entries first,
                    // then converted attachment entries, then one text entry.
                    noteBuilder.clearData();
                    // migrate note data
                    NoteProtos.NoteData.Builder textBuilder = NoteProtos.NoteData.newBuilder();
                    // Starts from empty text, so a note with no text entry still gets a text item
                    // and an empty snippet.
                    textBuilder.setContent("");
                    List<NoteProtos.NoteData> fileDataList = new ArrayList<NoteProtos.NoteData>();
                    List<NoteProtos.NoteData> noteDataList = oldNote.getDataList();
                    for (NoteProtos.NoteData data : noteDataList) {
                        if ("vnd.android.cursor.item/text_note".equals(data.getMimeType())) {
                            // If a note has several text entries, only the last one is kept.
                            textBuilder = NoteProtos.NoteData.newBuilder(data);
                        } else {
                            if ("vnd.android.cursor.item/call_note".equals(data.getMimeType())) {
                                // Call entries are copied unchanged; every other MIME type is
                                // treated as an attachment file.
                                noteBuilder.addData(data);
                            } else {
                                fileDataList.add(data);
                            }
                        }
                    }
                    // read all files
                    for (NoteProtos.NoteData data : fileDataList) {
                        // The content holds the attachment's file name relative to the attachment
                        // directory.
                        String oldFile = noteAttachDir.getAbsolutePath() + "/"
                                + data.getContent();
                        // Rejects names that resolve outside the directory, such as `../x`.
                        // Because the data was cleared, a rejected entry disappears from the note.
                        if (!isInsideDir(noteAttachDir, oldFile)) {
                            Log.e("NoteUtils", "Invalid attachment path: " + oldFile);
                            continue;
                        }
                        Bitmap bitmap = Notes.Utils.createThumbnail(oldFile);
                        // A note also loses any entry whose thumbnail could not be created.
                        if (bitmap == null) {
                            Log.e("NoteUtils", "Fail to create bitmap: " + oldFile);
                            continue;
                        }
                        // temporary file holding the thumbnail
                        String newFile = oldFile + ".tmp";
                        FileOutputStream fos = null;
                        try {
                            // Writes the thumbnail as JPEG at quality 90 to a `.tmp` sibling. If
                            // the file cannot be opened, only the stack trace is printed and
                            // processing goes on.
                            fos = new FileOutputStream(newFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                        // The digest is computed over the written thumbnail, so the new name
                        // depends on the thumbnail bytes, not on the original file.
                        String fileDigest = CloudCoder.getFileSha1Digest(newFile);
                        String fileRename = noteAttachDir.getAbsolutePath() + "/" + fileDigest;
                        // rename the file to its digest
                        new File(newFile).renameTo(new File(fileRename));
                        // build file NoteData
                        NoteProtos.NoteData.Builder fileBuilder = NoteProtos.NoteData
                                .newBuilder(data);
                        // The attachment entry keeps its other fields but now names the digest
                        // file. Matches of the old name in the text are then replaced by the
                        // digest, so text that mentioned `a.jpg` now mentions the digest string.
                        fileBuilder.setContent(fileDigest);
                        // update content in textBuilder
                        textBuilder.setContent(textBuilder.getContent().replaceAll(
                                data.getContent(), fileDigest));
                        // save the file data
                        noteBuilder.addData(fileBuilder.build());
                    }
                    // save all data
                    noteBuilder.addData(textBuilder.build());
                    // The snippet takes the whole rewritten text, which is why every attachment is
                    // processed before the text entry is added.
                    noteBuilder.setSnippet(textBuilder.getContent());
                }
                // Writes the rebuilt note back in place, so the caller's list holds the upgraded
                // notes when the pass returns.
                iterator.set(noteBuilder.build());
            }
        }
    }
}
