/*
 * Converts between FileInfo lists and JSON text holding a "list" array with one object per file.
 * toString writes the same six keys that parse reads back, so a string produced by toString can be
 * fed to parse.
 */
package rensafen.typedef.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileInfoParser {
    private static final String FIELD_LIST = "list";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_SIZE = "sze";
    private static final String FIELD_URI = "uri";
    private static final String FIELD_PREVIEW = "preview";
    private static final String FIELD_FILE_PATH = "file_path";

    /**
     * Any JSONException (malformed text, a missing key, a wrong value type) is caught and printed,
     * and the entries built so far are returned; for example, a failure on the third entry yields
     * a list with the first two. Input that is not JSON yields an empty list.
     */
    public static ArrayList<FileInfo> parse(String json) {
        ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
        try {
            JSONObject jsonObj = new JSONObject(json);
            if (jsonObj != null) {
                JSONArray jsonList = jsonObj.getJSONArray(FIELD_LIST);
                if (jsonList != null) {
                    for (int i = 0; i < jsonList.length(); i++) {
                        JSONObject fileObj = jsonList.getJSONObject(i);
                        // A null entry stops parsing and returns the files collected before it,
                        // skipping any later entries.
                        if (fileObj == null) {
                            return fileInfoList;
                        }
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setName(fileObj.getString(FIELD_NAME));
                        fileInfo.setType(fileObj.getString(FIELD_TYPE));
                        // The size is read as a long under the same key that toString writes it
                        // with.
                        fileInfo.setSize(fileObj.getLong(FIELD_SIZE));
                        fileInfo.setPreview(fileObj.getString(FIELD_PREVIEW));
                        fileInfo.setUri(fileObj.getString(FIELD_URI));
                        fileInfo.setFilePath(fileObj.getString(FIELD_FILE_PATH));

                        fileInfoList.add(fileInfo);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileInfoList;
    }

    /**
     * When a put throws, the loop breaks before adding that entry, so the result holds only the
     * files before the failing one, still wrapped under "list".
     */
    public static String toString(List<FileInfo> fileInfoList) {
        JSONObject json = new JSONObject();
        JSONArray list = new JSONArray();
        for (FileInfo fileInfo : fileInfoList) {
            JSONObject fileInfoJson = new JSONObject();
            try {
                fileInfoJson.put(FIELD_TYPE, fileInfo.getType().toString());
                fileInfoJson.put(FIELD_NAME, fileInfo.getName());
                fileInfoJson.put(FIELD_SIZE, fileInfo.getSize());
                fileInfoJson.put(FIELD_URI, fileInfo.getUri());
                fileInfoJson.put(FIELD_PREVIEW, fileInfo.getPreview());
                fileInfoJson.put(FIELD_FILE_PATH, fileInfo.getFilePath());
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
            list.put(fileInfoJson);
        }
        try {
            // Wrapping the array under the list key gives the shape that parse expects.
            json.put(FIELD_LIST, list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
