/*
 * Parses one 512-byte tar header at a time into FileMetadata, splitting the entry name into
 * package, domain and path. readTarHeaders leaves the stream at the start of the entry body, so
 * calls must go readTarHeaders, consume exactly size bytes, skipTarPadding(size), then the next
 * readTarHeaders. All reads go through readExactly, which is where the listener is told how many
 * bytes were taken.
 */
package com.miui.backup.restore;

import com.miui.backup.utils.BytesReadListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tar headers of an Android backup stream (after its "ANDROID BACKUP" header, already
 * decrypted and inflated). Entries are named "apps/<package>/<domain>/<path>", or
 * "shared/<path>" for shared storage; pax extended headers ('x') may carry a long path or a large
 * size. The caller reads or skips each entry's body itself, then calls skipTarPadding. Every byte
 * this reader consumes is reported to the listener.
 */
public class TarBackupReader {
    /**
     * Tar headers and body padding both come in 512-byte blocks.
     */
    private static final int BLOCK_SIZE = 512;
    /**
     * Package name reported for every shared/ entry.
     */
    private static final String SHARED_STORAGE_PACKAGE = "com.android.sharedstoragebackup";

    private final InputStream mInputStream;
    private final BytesReadListener mBytesReadListener;

    public TarBackupReader(InputStream inputStream, BytesReadListener bytesReadListener) {
        mInputStream = inputStream;
        mBytesReadListener = bytesReadListener;
    }

    /**
     * Returns the next entry's metadata, or null at the end of the archive (a zero block or the
     * end of the stream).
     */
    public FileMetadata readTarHeaders() throws IOException {
        byte[] block = new byte[BLOCK_SIZE];
        if (!readHeaderBlock(block)) {
            return null;
        }
        String paxPath = null;
        long paxSize = -1;
        // Offset 156 is the type flag; 'x' marks a pax header whose body, sized by the octal field
        // at 124, holds key=value records for the entry that follows.
        if (block[156] == 'x') {
            long paxLength = extractNumber(block, 124, 12);
            byte[] data = new byte[(int) paxLength];
            // The pax body and its padding are consumed here so the stream lands on the next
            // header block.
            readFully(data, data.length);
            skipTarPadding(paxLength);
            // Each record is "<length> <key>=<value>\n", the length counting the record's bytes.
            int offset = 0;
            while (offset < data.length) {
                int space = offset;
                while (space < data.length && data[space] != ' ') {
                    space++;
                }
                if (space >= data.length) {
                    throw new IOException("Invalid pax record");
                }
                int recordLength = Integer.parseInt(
                        new String(data, offset, space - offset, StandardCharsets.US_ASCII));
                // A record must at least hold its length digits, the space and the trailing
                // newline, and must not run past the body. For "13 size=1024\n" the digits end at
                // 2, recordLength is 13, and the text read is 13-2-2 = 9 bytes, "size=1024",
                // without the newline.
                if (recordLength < space - offset + 2 || offset + recordLength > data.length) {
                    throw new IOException("Invalid pax record");
                }
                String record = new String(data, space + 1, offset + recordLength - space - 2,
                        StandardCharsets.UTF_8);
                int eq = record.indexOf('=');
                // Records without a key, or with keys other than path and size, are ignored.
                if (eq > 0) {
                    String key = record.substring(0, eq);
                    String value = record.substring(eq + 1);
                    if ("path".equals(key)) {
                        paxPath = value;
                    } else if ("size".equals(key)) {
                        paxSize = Long.parseLong(value);
                    }
                }
                offset += recordLength;
            }
            // The real header follows the pax data; the pax values override its fields below.
            if (!readHeaderBlock(block)) {
                throw new IOException("Missing entry after pax header");
            }
        }

        FileMetadata info = new FileMetadata();
        // Offsets follow the ustar layout: size at 124, mtime at 136, mode at 100, name at 0 and
        // prefix at 345, all numbers in octal.
        info.size = paxSize >= 0 ? paxSize : extractNumber(block, 124, 12);
        info.mtime = extractNumber(block, 136, 12);
        info.mode = extractNumber(block, 100, 8);
        String name = paxPath;
        if (name == null) {
            name = extractString(block, 0, 100);
            String prefix = extractString(block, 345, 155);
            // A ustar prefix is joined before the name with a slash; a pax path replaces both.
            if (prefix.length() > 0) {
                name = prefix + "/" + name;
            }
        }
        byte typeFlag = block[156];
        // Older tar writers leave the type flag NUL for regular files.
        if (typeFlag == '0' || typeFlag == 0) {
            info.type = FileMetadata.TYPE_FILE;
        } else if (typeFlag == '5') {
            info.type = FileMetadata.TYPE_DIRECTORY;
            // A directory has no body, so size is 0 and the caller's skipTarPadding(0) reads
            // nothing.
            info.size = 0;
        } else {
            throw new IOException("Unknown tar entry type " + typeFlag);
        }

        // For example "apps/p/d/x/y" gives package p, domain d and path x/y, and "shared/x" gives
        // the shared storage package with path x.
        if (name.startsWith("shared/")) {
            info.packageName = SHARED_STORAGE_PACKAGE;
            info.domain = "shared";
            info.path = name.substring("shared/".length());
        } else if (name.startsWith("apps/")) {
            String rest = name.substring("apps/".length());
            int slash = rest.indexOf('/');
            if (slash < 0) {
                throw new IOException("Illegal entry name " + name);
            }
            info.packageName = rest.substring(0, slash);
            rest = rest.substring(slash + 1);
            slash = rest.indexOf('/');
            if (slash >= 0) {
                info.domain = rest.substring(0, slash);
                info.path = rest.substring(slash + 1);
            } else {
                // e.g. the "_manifest" entry, which has no path under its token
                info.domain = rest;
                info.path = "";
            }
        } else {
            throw new IOException("Illegal entry name " + name);
        }
        return info;
    }

    /**
     * Consumes the zero padding that rounds an entry body of the given size up to whole blocks.
     */
    public void skipTarPadding(long size) throws IOException {
        // For size 1000, 1000 % 512 = 488, so 24 padding bytes are read; a multiple of 512 needs
        // none.
        int partial = (int) (size % BLOCK_SIZE);
        if (partial > 0) {
            byte[] padding = new byte[BLOCK_SIZE - partial];
            readFully(padding, padding.length);
        }
    }

    /**
     * Returns false at the end of the archive: no more bytes, or an all-zero block.
     */
    private boolean readHeaderBlock(byte[] block) throws IOException {
        int got = readExactly(block, BLOCK_SIZE);
        // Zero bytes is a clean end; a partial block means a truncated stream and fails.
        if (got == 0) {
            return false;
        }
        if (got < BLOCK_SIZE) {
            throw new IOException("Unable to read full block header");
        }
        // A single non-zero byte makes the block a header.
        for (byte b : block) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    private void readFully(byte[] buffer, int size) throws IOException {
        if (readExactly(buffer, size) < size) {
            throw new IOException("Unexpected end of backup data");
        }
    }

    private int readExactly(byte[] buffer, int size) throws IOException {
        int soFar = 0;
        while (soFar < size) {
            // read may return fewer bytes than asked, so this loops until size bytes arrive or the
            // stream ends.
            int nRead = mInputStream.read(buffer, soFar, size - soFar);
            if (nRead <= 0) {
                break;
            }
            soFar += nRead;
        }
        // The listener hears the consumed bytes once per call, also for a short read that then
        // fails.
        if (soFar > 0) {
            mBytesReadListener.onBytesRead(soFar);
        }
        return soFar;
    }

    /**
     * An octal number field, ended by a NUL or space.
     */
    private static long extractNumber(byte[] block, int offset, int length) throws IOException {
        long value = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            byte b = block[i];
            if (b == 0 || b == ' ') {
                break;
            }
            if (b < '0' || b > '7') {
                throw new IOException("Invalid number in tar header");
            }
            // Each octal digit shifts in three bits; "0000644" gives 6*64 + 4*8 + 4 = 420.
            value = (value << 3) + (b - '0');
        }
        return value;
    }

    private static String extractString(byte[] block, int offset, int length) {
        int end = offset;
        // Stops at the first NUL or at the field's end, so a name filling all 100 bytes is taken
        // whole.
        while (end < offset + length && block[end] != 0) {
            end++;
        }
        return new String(block, offset, end - offset, StandardCharsets.UTF_8);
    }
}
