/*
 * Reads input streams into memory and builds the block-hash description for an upload.
 * getUploadBody hashes a stream block by block, writes each block's SHA-1, MD5 and size into the
 * caller's request JSON under "kss", and returns the SHA-1 of the whole stream. The stream helpers
 * read to end of stream without closing it.
 */
package com.miui.backup.cloud;

import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.kss.KssDef;
import cn.sybedor.kss.utils.Encode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Decodes the collected bytes with the platform default charset.
     */
    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream out = toByteArrayOutputStream(in);
        return out!= null ? out.toString() : null;
    }

    /**
     * Copies in reads of up to 512 bytes until read returns -1, so the whole content is held in
     * memory.
     */
    public static ByteArrayOutputStream toByteArrayOutputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out;
    }

    /**
     * Consumes the whole stream. Empty input yields null and leaves requestJson unchanged.
     */
    public static String getUploadBody(InputStream in, JSONObject requestJson) throws NoSuchAlgorithmException, IOException, JSONException {
        JSONArray jsonBlockArr = new JSONArray();

        String blockSHA1String;
        String sha1String;
        String blockMD5String;

        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        MessageDigest wholeSha1 = MessageDigest.getInstance("SHA1");

        boolean readAll = false;
        byte[] chunkData = new byte[KssDef.CHUNKSIZE_MIN];
        while (!readAll) {
            int dataLen = 0;
            int readLen;
            // A block closes once it reaches BLOCKSIZE, so it can exceed BLOCKSIZE by up to one
            // chunk minus one byte; the final block holds whatever remains.
            while(dataLen < KssDef.BLOCKSIZE) {
                readLen = in.read(chunkData, 0, chunkData.length);
                // A read returning 0 is also treated as end of stream.
                if (readLen <= 0) {
                    readAll = true;
                    break;
                }
                sha1.update(chunkData, 0, readLen);
                md5.update(chunkData, 0, readLen);
                wholeSha1.update(chunkData, 0, readLen);
                dataLen += readLen;
            }
            // Stops when the stream ends exactly on a block boundary, so no empty block is
            // recorded.
            if (dataLen == 0)
                break;
            JSONObject jsonBlock = new JSONObject();
            // digest() resets sha1 and md5, so the next block's hashes start fresh while wholeSha1
            // keeps accumulating over every block.
            blockSHA1String = Encode.byteArrayToHexString(sha1.digest());
            blockMD5String = Encode.byteArrayToHexString(md5.digest());
            if (!TextUtils.isEmpty(blockSHA1String) && !TextUtils.isEmpty(blockMD5String)) {
                jsonBlock.put("sha1", blockSHA1String);
                jsonBlock.put("md5", blockMD5String);
                jsonBlock.put("size", dataLen);

                jsonBlockArr.put(jsonBlock);
            } else {
                Log.e("Utils", "blockSHA1String:" + blockSHA1String + " or blockMD5String:" + blockMD5String + " error");
                // Returns before requestJson is touched.
                return null;
            }
        }

        sha1String = Encode.byteArrayToHexString(wholeSha1.digest());
        if (jsonBlockArr.length() == 0 || TextUtils.isEmpty(sha1String)) {
            Log.e("Utils", "jsonBlockArr:" + jsonBlockArr + " or sha1String:" + sha1String + " error.");
            sha1String = null;
        } else {
            JSONObject block_info = new JSONObject();
            block_info.put("block_infos", jsonBlockArr);
            requestJson.put("kss", block_info);
        }

        return sha1String;
    }


}
