// Stand-in for the cloud file service and its storage node (com.miui.backup.cloud): a small HTTP server on 127.0.0.1 that stores what it is sent in a folder.
package cloudserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves "/mic/sfs/v2/user/{user}/ns/backup/..." (info, dir, dir/{id}/list, dir/{id}/delete, file,
 * file/storage, file/{id}/storage, file/{id}/delete) with AES-encrypted parameters and answers, and
 * the storage node "/kss/upload/{uploadId}?index=i" and "/kss/download/{id}" in plain bytes. A remote
 * path "/a/b" is the folder root/a/b. Start it, then set the system property
 * "com.miui.backup.cloud.host" to getUrl(). security must be the signed-in token's security key.
 */
public class CloudFileServer extends NanoHTTPD {
    private static final String PREFIX = "/mic/sfs/v2/user/";

    private static final Response.IStatus INSUFFICIENT_STORAGE = new Response.IStatus() {
        @Override
        public String getDescription() {
            return "507 Insufficient Storage";
        }

        @Override
        public int getRequestStatus() {
            return 507;
        }
    };

    private final File mRoot;
    private final String mSecurity;
    private final Map<String, String> mPathById = new HashMap<String, String>();
    private final Map<String, String> mIdByPath = new HashMap<String, String>();
    private final Map<String, String> mUploadTargets = new HashMap<String, String>();
    private final Map<String, Map<Integer, byte[]>> mUploadBlocks = new HashMap<String, Map<Integer, byte[]>>();
    private int mNextId = 1;
    private long mCapacity = Long.MAX_VALUE;

    public CloudFileServer(File root, String security) {
        super("127.0.0.1", 0);
        mRoot = root;
        mSecurity = security;
    }

    /** Answers go out as they are: the chunked gzip answers of this NanoHTTPD stall a keep-alive client. */
    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    /** The account's cloud space: a block that would fill more than this many bytes is refused (507). */
    public synchronized void setCapacity(long bytes) {
        mCapacity = bytes;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            if (uri.startsWith("/kss/upload/")) {
                return storeBlock(uri.substring("/kss/upload/".length()), session);
            } else if (uri.startsWith("/kss/download/")) {
                File file = fileOf(mPathById.get(uri.substring("/kss/download/".length())));
                if (file == null || !file.isFile()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such file");
                }
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                        new FileInputStream(file), file.length());
            } else if (!uri.startsWith(PREFIX) || uri.indexOf("/ns/backup/") < 0) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown path");
            }
            String cookie = session.getHeaders().get("cookie");
            if (cookie == null || !cookie.contains("serviceToken=")) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "no token");
            }
            if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<String, String>());
            }
            Map<String, String> params = new TreeMap<String, String>();
            for (Map.Entry<String, String> entry : session.getParms().entrySet()) {
                params.put(entry.getKey(), "signature".equals(entry.getKey())
                        ? entry.getValue() : cipher(Cipher.DECRYPT_MODE, entry.getValue()));
            }
            String[] parts = uri.substring(uri.indexOf("/ns/backup/") + "/ns/backup/".length()).split("/");
            JSONObject answer = handle(parts, params);
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT,
                    cipher(Cipher.ENCRYPT_MODE, answer.toString()));
        } catch (IOException | ResponseException | JSONException | GeneralSecurityException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private JSONObject handle(String[] parts, Map<String, String> params)
            throws IOException, JSONException, GeneralSecurityException {
        String op = String.join("/", parts);
        String id = parts.length > 1 ? parts[1] : null;
        if (op.equals("info")) {
            File file = fileOf(params.get("path"));
            return file != null && file.exists() ? ok(new JSONObject().put("info", info(params.get("path"))))
                    : ok(new JSONObject());
        } else if (op.equals("dir")) {
            File dir = fileOf(params.get("path"));
            if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
                return code(50001);
            }
            return ok(new JSONObject().put("info", info(params.get("path"))));
        } else if (op.equals("dir/" + id + "/list")) {
            String path = mPathById.get(id);
            File dir = fileOf(path);
            if (dir == null || !dir.isDirectory()) {
                return code(50002);
            }
            String[] names = dir.list();
            Arrays.sort(names);
            int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
            int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : names.length;
            JSONArray list = new JSONArray();
            for (int i = offset; i < names.length && i < offset + count; i++) {
                list.put(info(path + "/" + names[i]));
            }
            return ok(new JSONObject().put("list", list));
        } else if (op.equals("file")) {
            String parent = mPathById.get(params.get("parent_id"));
            if (fileOf(parent) == null || !fileOf(parent).isDirectory()) {
                return code(50002);
            }
            String path = parent + "/" + params.get("name");
            if (fileOf(path) == null || fileOf(path).exists()) {
                return code(50203);
            }
            String uploadId = "u" + mNextId++;
            mUploadTargets.put(uploadId, path);
            mUploadBlocks.put(uploadId, new TreeMap<Integer, byte[]>());
            JSONObject kss = new JSONObject().put("stat", "NEED_UPLOAD")
                    .put("upload_url", getUrl() + "/kss/upload/" + uploadId).put("file_meta", uploadId);
            return ok(new JSONObject().put("upload_id", uploadId).put("kss", kss.toString()));
        } else if (op.equals("file/storage")) {
            String uploadId = params.get("upload_id");
            JSONObject kss = new JSONObject(params.get("data")).getJSONObject("kss");
            String path = mUploadTargets.remove(uploadId);
            Map<Integer, byte[]> blocks = mUploadBlocks.remove(uploadId);
            if (path == null || !uploadId.equals(kss.getString("file_meta"))) {
                return code(50003);
            }
            JSONArray metas = kss.getJSONArray("commit_metas");
            try (OutputStream out = new FileOutputStream(fileOf(path))) {
                for (int i = 0; i < metas.length(); i++) {
                    String meta = metas.getJSONObject(i).getString("commit_meta");
                    out.write(blocks.get(Integer.parseInt(meta.substring(meta.indexOf(':') + 1))));
                }
            }
            return ok(new JSONObject().put("info", info(path)));
        } else if (op.equals("file/" + id + "/storage")) {
            File file = fileOf(mPathById.get(id));
            if (file == null || !file.isFile()) {
                return code(50002);
            }
            JSONObject block = new JSONObject().put("url", getUrl() + "/kss/download/" + id)
                    .put("size", file.length()).put("sha1", sha1(file));
            return ok(new JSONObject().put("kss", new JSONObject().put("blocks", new JSONArray().put(block))));
        } else if (op.equals("file/" + id + "/delete") || op.equals("dir/" + id + "/delete")) {
            String path = mPathById.get(id);
            if (fileOf(path) == null || !delete(fileOf(path))) {
                return code(50002);
            }
            mIdByPath.keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
            mPathById.values().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
            return ok(new JSONObject());
        }
        return code(50000);
    }

    /** Block bytes are kept until the commit names them; the commit meta is "uploadId:index". */
    private Response storeBlock(String uploadId, IHTTPSession session) throws IOException {
        Map<Integer, byte[]> blocks = mUploadBlocks.get(uploadId);
        if (blocks == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such upload");
        }
        int index = Integer.parseInt(session.getParms().get("index"));
        long length = Long.parseLong(session.getHeaders().get("content-length"));
        InputStream in = session.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while (data.size() < length
                && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - data.size()))) > 0) {
            data.write(buffer, 0, n);
        }
        long used = data.size() + sizeOf(mRoot);
        for (Map<Integer, byte[]> pending : mUploadBlocks.values()) {
            for (byte[] block : pending.values()) {
                used += block.length;
            }
        }
        if (used > mCapacity) {
            return newFixedLengthResponse(INSUFFICIENT_STORAGE, MIME_PLAINTEXT, "cloud space is full");
        }
        blocks.put(index, data.toByteArray());
        return newFixedLengthResponse(Response.Status.OK, "application/json",
                "{\"commit_meta\":\"" + uploadId + ":" + index + "\"}");
    }

    private JSONObject info(String path) throws IOException, JSONException, GeneralSecurityException {
        String id = mIdByPath.get(path);
        if (id == null) {
            id = String.valueOf(mNextId++);
            mIdByPath.put(path, id);
            mPathById.put(id, path);
        }
        File file = fileOf(path);
        return new JSONObject().put("id", id).put("name", file.getName())
                .put("type", file.isDirectory() ? "dir" : "file").put("size", file.isDirectory() ? 0 : file.length())
                .put("sha1", file.isDirectory() ? "" : sha1(file));
    }

    /** Null for a missing or relative path, or one that climbs out of the root. */
    private File fileOf(String path) {
        if (path == null || !path.startsWith("/") || path.contains("..")) {
            return null;
        }
        return new File(mRoot, path);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        long size = file.isFile() ? file.length() : 0;
        for (int i = 0; children != null && i < children.length; i++) {
            size += sizeOf(children[i]);
        }
        return size;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private static String sha1(File file) throws IOException, GeneralSecurityException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The client's cipher: AES/CBC, key and IV the halves of the SHA-256 of the security key, Base64 text. */
    private String cipher(int mode, String text) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(mSecurity.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
