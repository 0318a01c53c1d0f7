/*
 * Copies MMS messages from the platform's Telephony MMS provider into MmsProtos.Pdu messages, and
 * back again. Backup takes the ids from prepareAllMmsIds. For each id, backupToProtocolBuffer
 * reads the message row, its address rows and its part rows in seq order, and copies each part's
 * file bytes into the attachment folder. Restore runs in steps the caller must order. restorePdu
 * and restorePduPart only build insert operations. Once those are applied, restoreAddresses takes
 * the new message id and restorePduPartFile takes each new part's uri. Both directions resolve
 * file names against the folder set by setMmsAttach, so it must be set before parts are copied.
 */
package com.miui.milk.source.mms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.miui.milk.model.MmsProtos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Vector;

/**
 * Turns rows of the MMS provider into Pdu messages and back. Part data that the provider keeps in
 * files is copied to and from the attachment folder set by setMmsAttach, one file per part.
 */
public class MmsManager {
    /**
     * Log tag, used only when a part file cannot be written back.
     */
    private static final String TAG = "MmsManager";

    /** The "from" address the provider stores for a message this device sent. */
    private static final String INSERT_ADDRESS_TOKEN = "insert-address-token";

    /**
     * Kept only for the thread lookup in restorePdu; every query and insert goes through
     * mResolver.
     */
    private Context mContext;
    private ContentResolver mResolver;
    /**
     * Null until setMmsAttach is called. It is read at each part copy, so changing it between
     * messages sends later files to the new folder.
     */
    private File mAttachDir;
    /** The messages whose addresses are written, so a message that comes back twice gets them once. */
    private HashSet<Long> mAddressedMsgIds = new HashSet<Long>();

    /**
     * The resolver is taken once here and shared by every later query and insert.
     */
    public MmsManager(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public void setMmsAttach(File attachDir) {
        mAttachDir = attachDir;
    }

    /**
     * Returns every message id as a decimal string; empty when the query yields no cursor.
     */
    public Vector<String> prepareAllMmsIds() {
        Vector<String> ids = new Vector<String>();
        // Projecting only _id keeps one column in the cursor, so getLong(0) is always the id.
        Cursor cursor = mResolver.query(Telephony.Mms.CONTENT_URI, new String[] { Telephony.Mms._ID },
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // backupToProtocolBuffer takes a long, so each string must be parsed back
                    // before it is passed in.
                    ids.add(String.valueOf(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Reads the message with this id, its addresses and its parts. Returns null when no row has
     * this id. Part data held in files is written to the attachment folder.
     */
    public MmsProtos.Pdu backupToProtocolBuffer(long id) throws IOException {
        MmsProtos.Pdu.Builder pdu = MmsProtos.Pdu.newBuilder();
        // A null projection fetches every column, and setPduField keeps the ones it knows by name.
        // The id is bound as an argument: id 42 gives selection "_id= ? " with ["42"].
        Cursor c = mResolver.query(Telephony.Mms.CONTENT_URI, null, Telephony.Mms._ID + "= ? ",
                new String[] { String.valueOf(id) }, null);
        if (c == null) {
            return null;
        }
        try {
            // No row for the id: nothing is built, and the finally block still closes the cursor.
            if (!c.moveToFirst()) {
                return null;
            }
            // luid keeps the source row id as a string; restorePdu does not read it.
            pdu.setLuid(String.valueOf(id));
            // Null columns are skipped, so those proto fields stay unset, hasX returns false, and
            // restorePdu leaves the columns out. The walk order does not matter, since each column
            // name maps to one setter.
            for (int i = c.getColumnCount() - 1; i >= 0; i--) {
                if (!c.isNull(i)) {
                    setPduField(pdu, c, i);
                }
            }
        } finally {
            c.close();
        }

        c = mResolver.query(Uri.parse("content://mms/" + id + "/addr"),
                new String[] { Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE,
                        Telephony.Mms.Addr.CHARSET }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // A row with a null address is dropped whole. This keeps the three repeated
                    // lists the same length, so index i in each refers to the same address.
                    if (c.getString(0) != null) {
                        pdu.addAddrs(c.getString(0));
                        pdu.addAddrTypes(c.getInt(1));
                        pdu.addAddrCharsets(c.getInt(2));
                    }
                }
            } finally {
                c.close();
            }
        }

        // Parts are matched by message id and sorted by seq, so pduParts come out in seq order.
        c = mResolver.query(Uri.parse("content://mms/part"), null, Telephony.Mms.Part.MSG_ID + "= ? ",
                new String[] { String.valueOf(id) }, Telephony.Mms.Part.SEQ);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    pdu.addPduParts(backupPart(id, c));
                }
            } finally {
                c.close();
            }
        }
        return pdu.build();
    }

    /**
     * Maps one non-null column of the message row to its Pdu field, read with the type the field
     * needs: long for dates and expiry, int for flags and codes, String for text. A column with no
     * branch here is left out of the Pdu.
     */
    private void setPduField(MmsProtos.Pdu.Builder pdu, Cursor c, int i) {
        String name = c.getColumnName(i);
        if (name.equals(Telephony.Mms.DATE)) {
            pdu.setDate(c.getLong(i));
        } else if (name.equals(Telephony.Mms.DATE_SENT)) {
            pdu.setDateSent(c.getLong(i));
        } else if (name.equals(Telephony.Mms.MESSAGE_BOX)) {
            pdu.setMsgBox(c.getInt(i));
        } else if (name.equals(Telephony.Mms.READ)) {
            pdu.setRead(c.getInt(i));
        } else if (name.equals(Telephony.Mms.SEEN)) {
            pdu.setSeen(c.getInt(i));
        } else if (name.equals(Telephony.Mms.SUBJECT)) {
            pdu.setSub(c.getString(i));
        } else if (name.equals(Telephony.Mms.SUBJECT_CHARSET)) {
            pdu.setSubCs(c.getInt(i));
        } else if (name.equals(Telephony.Mms.CONTENT_TYPE)) {
            pdu.setCtT(c.getString(i));
        } else if (name.equals(Telephony.Mms.MESSAGE_ID)) {
            pdu.setMId(c.getString(i));
        } else if (name.equals(Telephony.Mms.MESSAGE_CLASS)) {
            pdu.setMCls(c.getString(i));
        } else if (name.equals(Telephony.Mms.MESSAGE_TYPE)) {
            pdu.setMType(c.getInt(i));
        } else if (name.equals(Telephony.Mms.MMS_VERSION)) {
            pdu.setV(c.getInt(i));
        } else if (name.equals(Telephony.Mms.MESSAGE_SIZE)) {
            pdu.setMSize(c.getInt(i));
        } else if (name.equals(Telephony.Mms.PRIORITY)) {
            pdu.setPri(c.getInt(i));
        } else if (name.equals(Telephony.Mms.READ_REPORT)) {
            pdu.setRr(c.getInt(i));
        } else if (name.equals(Telephony.Mms.DELIVERY_REPORT)) {
            pdu.setDRpt(c.getInt(i));
        } else if (name.equals(Telephony.Mms.LOCKED)) {
            pdu.setLocked(c.getInt(i));
        } else if (name.equals(Telephony.Mms.TRANSACTION_ID)) {
            pdu.setTrId(c.getString(i));
        } else if (name.equals(Telephony.Mms.STATUS)) {
            pdu.setSt(c.getInt(i));
        } else if (name.equals(Telephony.Mms.RESPONSE_STATUS)) {
            pdu.setRespSt(c.getInt(i));
        } else if (name.equals(Telephony.Mms.CONTENT_LOCATION)) {
            pdu.setCtL(c.getString(i));
        } else if (name.equals(Telephony.Mms.EXPIRY)) {
            pdu.setExp(c.getLong(i));
        }
    }

    /**
     * Copies one part row. A part whose data is a file gets it copied to "<msgId>_<partId>" in the
     * attachment folder, named by attachName.
     */
    private MmsProtos.PduPart backupPart(long msgId, Cursor c) throws IOException {
        MmsProtos.PduPart.Builder part = MmsProtos.PduPart.newBuilder();
        // partId names both the part's content uri and its attachment file.
        long partId = c.getLong(c.getColumnIndexOrThrow(Telephony.Mms.Part._ID));
        part.setSeq(c.getInt(c.getColumnIndexOrThrow(Telephony.Mms.Part.SEQ)));
        String value;
        if ((value = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.CONTENT_TYPE))) != null) {
            part.setCt(value);
        }
        if ((value = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.NAME))) != null) {
            part.setName(value);
        }
        int chsetIndex = c.getColumnIndexOrThrow(Telephony.Mms.Part.CHARSET);
        // Charset is read as an int, which cannot hold null, so the column is tested with isNull
        // before it is read.
        if (!c.isNull(chsetIndex)) {
            part.setChset(c.getInt(chsetIndex));
        }
        if ((value = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.CONTENT_DISPOSITION))) != null) {
            part.setCd(value);
        }
        if ((value = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.FILENAME))) != null) {
            part.setFn(value);
        }
        if ((value = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.CONTENT_ID))) != null) {
            part.setCid(value);
        }
        if ((value = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.CONTENT_LOCATION))) != null) {
            part.setCl(value);
        }
        if ((value = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.TEXT))) != null) {
            part.setText(value);
        }
        // A non-null _data column marks the part as held in a file. The path itself is not used;
        // the bytes are read through the part's uri.
        if (c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part._DATA)) != null) {
            // For example, message 42 with part 7 gives the file name "42_7".
            String attachName = msgId + "_" + partId;
            InputStream in = mResolver.openInputStream(Uri.parse("content://mms/part/" + partId));
            // If the provider gives no stream, attachName stays unset, so restorePduPartFile later
            // skips this part.
            if (in != null) {
                try {
                    // copy closes the FileOutputStream; the finally block below closes the
                    // provider's stream.
                    copy(in, new FileOutputStream(new File(mAttachDir, attachName)));
                } finally {
                    in.close();
                }
                part.setAttachName(attachName);
            }
        }
        return part.build();
    }

    /**
     * Builds the insert of one message row. The thread comes from the message's addresses other
     * than the insert token. The addresses are written by restoreAddresses once the row exists.
     */
    public ContentProviderOperation restorePdu(MmsProtos.Pdu pdu) {
        // A set, so an address listed more than once counts once toward the thread.
        HashSet<String> recipients = new HashSet<String>();
        for (String addr : pdu.getAddrsList()) {
            // Leaving the token out keeps the thread keyed on the other parties only.
            if (!INSERT_ADDRESS_TOKEN.equals(addr)) {
                recipients.add(addr);
            }
        }
        // Looks up or creates the thread for this recipient set. This is a provider call made
        // while the operation is built, not when it is applied.
        long threadId = Telephony.Threads.getOrCreateThreadId(mContext, recipients);

        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.THREAD_ID, threadId);
        // Date, box, read, seen and locked are always written. A Pdu that never set them gives the
        // proto defaults here.
        values.put(Telephony.Mms.DATE, pdu.getDate());
        if (pdu.hasDateSent()) values.put(Telephony.Mms.DATE_SENT, pdu.getDateSent());
        values.put(Telephony.Mms.MESSAGE_BOX, pdu.getMsgBox());
        values.put(Telephony.Mms.READ, pdu.getRead());
        values.put(Telephony.Mms.SEEN, pdu.getSeen());
        if (pdu.hasSub()) values.put(Telephony.Mms.SUBJECT, pdu.getSub());
        if (pdu.hasSubCs()) values.put(Telephony.Mms.SUBJECT_CHARSET, pdu.getSubCs());
        if (pdu.hasCtT()) values.put(Telephony.Mms.CONTENT_TYPE, pdu.getCtT());
        if (pdu.hasMId()) values.put(Telephony.Mms.MESSAGE_ID, pdu.getMId());
        if (pdu.hasMCls()) values.put(Telephony.Mms.MESSAGE_CLASS, pdu.getMCls());
        if (pdu.hasMType()) values.put(Telephony.Mms.MESSAGE_TYPE, pdu.getMType());
        if (pdu.hasV()) values.put(Telephony.Mms.MMS_VERSION, pdu.getV());
        if (pdu.hasMSize()) values.put(Telephony.Mms.MESSAGE_SIZE, pdu.getMSize());
        if (pdu.hasPri()) values.put(Telephony.Mms.PRIORITY, pdu.getPri());
        if (pdu.hasRr()) values.put(Telephony.Mms.READ_REPORT, pdu.getRr());
        if (pdu.hasDRpt()) values.put(Telephony.Mms.DELIVERY_REPORT, pdu.getDRpt());
        values.put(Telephony.Mms.LOCKED, pdu.getLocked());
        if (pdu.hasTrId()) values.put(Telephony.Mms.TRANSACTION_ID, pdu.getTrId());
        if (pdu.hasSt()) values.put(Telephony.Mms.STATUS, pdu.getSt());
        if (pdu.hasRespSt()) values.put(Telephony.Mms.RESPONSE_STATUS, pdu.getRespSt());
        if (pdu.hasCtL()) values.put(Telephony.Mms.CONTENT_LOCATION, pdu.getCtL());
        if (pdu.hasExp()) values.put(Telephony.Mms.EXPIRY, pdu.getExp());
        // Nothing is inserted yet. restorePduPart and restoreAddresses need the new row's id,
        // which exists only once this operation is applied.
        return ContentProviderOperation.newInsert(Telephony.Mms.CONTENT_URI).withValues(values).build();
    }

    /**
     * Builds the insert of one part row under the message msgId. The part's file data is written
     * afterwards by restorePduPartFile.
     */
    public ContentProviderOperation restorePduPart(long msgId, MmsProtos.PduPart part) {
        ContentValues values = new ContentValues();
        // Seq is always written; every other column is written only when the backup set it.
        values.put(Telephony.Mms.Part.SEQ, part.getSeq());
        if (part.hasCt()) values.put(Telephony.Mms.Part.CONTENT_TYPE, part.getCt());
        if (part.hasName()) values.put(Telephony.Mms.Part.NAME, part.getName());
        if (part.hasChset()) values.put(Telephony.Mms.Part.CHARSET, part.getChset());
        if (part.hasCd()) values.put(Telephony.Mms.Part.CONTENT_DISPOSITION, part.getCd());
        if (part.hasFn()) values.put(Telephony.Mms.Part.FILENAME, part.getFn());
        if (part.hasCid()) values.put(Telephony.Mms.Part.CONTENT_ID, part.getCid());
        if (part.hasCl()) values.put(Telephony.Mms.Part.CONTENT_LOCATION, part.getCl());
        if (part.hasText()) values.put(Telephony.Mms.Part.TEXT, part.getText());
        return ContentProviderOperation.newInsert(Uri.parse("content://mms/" + msgId + "/part"))
                .withValues(values).build();
    }

    /**
     * Writes the addresses of the message restored as msgId, whether or not it has parts.
     */
    public void restoreAddresses(long msgId, MmsProtos.Pdu pdu) {
        // add returns false for an id already handled, so a repeat call writes no duplicate rows.
        // The set is never cleared, so it lasts as long as this instance.
        if (!mAddressedMsgIds.add(msgId)) {
            return;
        }
        Uri uri = Uri.parse("content://mms/" + msgId + "/addr");
        // Each address is inserted at once, one by one, unlike the batched inserts built above.
        for (int i = 0; i < pdu.getAddrsCount(); i++) {
            ContentValues values = new ContentValues();
            values.put(Telephony.Mms.Addr.MSG_ID, msgId);
            values.put(Telephony.Mms.Addr.ADDRESS, pdu.getAddrs(i));
            // The type and charset lists may be shorter than the address list; a missing entry
            // leaves that column out of the row.
            if (i < pdu.getAddrTypesCount()) values.put(Telephony.Mms.Addr.TYPE, pdu.getAddrTypes(i));
            if (i < pdu.getAddrCharsetsCount()) values.put(Telephony.Mms.Addr.CHARSET, pdu.getAddrCharsets(i));
            mResolver.insert(uri, values);
        }
    }

    /**
     * Writes the part's file from the attachment folder to the part row at fileUri. A part
     * without a file, or whose file is missing, is left as it is.
     */
    public void restorePduPartFile(Uri fileUri, MmsProtos.PduPart part) {
        // No attachName means the backup found no file data for the part or got no stream for it.
        if (!part.hasAttachName()) {
            return;
        }
        File file = new File(mAttachDir, part.getAttachName());
        // A missing file is skipped without a log line, leaving the part row without file data.
        if (!file.exists()) {
            return;
        }
        try {
            // The bytes go through the provider's stream for fileUri rather than to a path, so
            // where they are stored is up to the provider.
            OutputStream out = mResolver.openOutputStream(fileUri);
            if (out != null) {
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // An IO failure is logged and does not reach the caller, so restoring other parts can
            // go on.
            Log.e(TAG, "Cannot restore mms part file ", e);
        }
    }

    /**
     * Copies in to out and closes out; the caller closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8192-byte chunks. For a 20000-byte file, the reads might give 8192, 8192
            // and 3616 bytes, then -1, which ends the loop.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // out is closed even when a read or write throws.
            out.close();
        }
    }
}
