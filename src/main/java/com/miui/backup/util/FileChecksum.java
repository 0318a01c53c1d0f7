/*
 * Computes the CRC32 of a whole file by streaming it through a 64 KB buffer, so memory use stays
 * flat for large files.
 */
package com.miui.backup.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Checksums of files sent between devices (net/BRFile).
 */
public class FileChecksum {
    private static final int BUFFER_SIZE = 64 * 1024;

    public static long crc32(File file) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[BUFFER_SIZE];
        // try-with-resources closes the stream even when a read throws; the IOException then
        // reaches the caller and no checksum is returned.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
        }
        // The value is the unsigned 32-bit CRC held in a long, from 0 to 4294967295; an empty file
        // gives 0.
        return crc.getValue();
    }
}
