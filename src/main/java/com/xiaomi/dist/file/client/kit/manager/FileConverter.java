/*
 * Static mapping from the service's SmbFile records to VFile objects, used wherever a file listing
 * comes back from a device.
 */
package com.xiaomi.dist.file.client.kit.manager;

import com.xiaomi.dist.file.client.common.model.SmbFile;

/**
 * Builds VFile objects from the SmbFile entries the service returns.
 */
public final class FileConverter {
    /**
     * The private constructor leaves only the static method in use.
     */
    private FileConverter() {
    }

    /**
     * The SmbFile path is taken as the full path on the device; deviceId is the device the file
     * lives on, so later operations on the VFile go there.
     */
    public static VFile smbFile2VFile(SmbFile smbFile, String deviceId) {
        // Each field is copied one to one and nothing is converted here, so the VFile reports the
        // same size, times and attributes as the SmbFile.
        VFile result = new VFile(smbFile.getPath(), deviceId);
        result.setFileSize(smbFile.getFileSize());
        result.setCreateTime(smbFile.getCreateTime());
        result.setLastWriteTime(smbFile.getLastWriteTime());
        result.setMimeType(smbFile.getMimeType());
        result.setTitle(smbFile.getTitle());
        result.setDisplayName(smbFile.getDisplayName());
        result.setWidth(smbFile.getWidth());
        result.setHeight(smbFile.getHeight());
        // setAttributes also sets isDirectory from the DIRECTORY bit.
        result.setAttributes(smbFile.getAttributes());
        result.setLastAccessTime(smbFile.getLastAccessTime());
        result.setFileExtraAttributes(smbFile.getFileExtraAttributes());
        return result;
    }
}
