/*
 * Reads JSON responses from a cloud storage service and turns them into flags, status codes, file
 * ids or listings. Each listing method requires code 0 and a data.list array. While walking the
 * entries it stores each child's id in CloudFileIdHolder under the parent path, a slash and the
 * child name, so later calls can find ids by path. The code checks report a missing code as -1000.
 */
package com.miui.backup.cloud;

import com.miui.backup.IBackupRestoreTransport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckResult {

	/**
	 * True only when code is 0 and data holds info; a data or info that is present but not an
	 * object makes getJSONObject throw JSONException.
	 */
	public static boolean checkExist(JSONObject obj) throws JSONException {
		boolean result = false;
		if (obj.has("code") && obj.has("data")) {
			JSONObject data = obj.getJSONObject("data");
			if (data.has("info")) {
				if (obj.getInt("code") == 0 && data != null && data.getJSONObject("info") != null) {
					result =  true;
				}
			}
		}
		return result;
	}

	/**
	 * Expects the shape that checkExist accepts; any missing level throws JSONException.
	 */
	public static String getFileId(JSONObject obj) throws JSONException {
		return obj.getJSONObject("data").getJSONObject("info").getString("id");
	}

	/**
	 * Returns null when code is not 0 or data.list is absent, and an empty list when the array is
	 * empty, so a failed listing can be told apart from an empty directory.
	 */
	public static List<String> checkListDir(String path, JSONObject obj) throws JSONException {
		List<String> result = null;
		if (obj.has("code") && obj.getInt("code") == 0) {
			if (obj.has("data")) {
				if (obj.getJSONObject("data") != null) {
					JSONObject data = obj.getJSONObject("data");
					if (data.has("list")) {
						if (data.getJSONArray("list") != null) {
							JSONArray array = data.getJSONArray("list");
							result = new ArrayList<String>();
							for (int i = 0; i < array.length(); i++) {
								String dirName = array.getJSONObject(i).getString("name");
								result.add(dirName);

								// update cloud file id
								String id = array.getJSONObject(i).getString("id");
								// For example, path /backup and name apps store the id under
								// /backup/apps.
								String subDirPath = path + "/" + dirName;
								CloudFileIdHolder.updateId(subDirPath, id);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same checks and the same null or empty result as checkListDir, but keeps the id, name and
	 * type of every entry.
	 */
	public static List<RemoteDir.FileInfo> checkListDirExtra(String path, JSONObject obj) throws JSONException {
		List<RemoteDir.FileInfo> result = null;
		if (obj.has("code") && obj.getInt("code") == 0) {
			if (obj.has("data")) {
				if (obj.getJSONObject("data") != null) {
					JSONObject data = obj.getJSONObject("data");
					if (data.has("list")) {
						if (data.getJSONArray("list") != null) {
							JSONArray array = data.getJSONArray("list");
							result = new ArrayList<RemoteDir.FileInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject child = array.getJSONObject(i);
								RemoteDir.FileInfo info = new RemoteDir.FileInfo(child.getString("id"),
										child.getString("name"), child.getString("type"));
								result.add(info);

								// update cloud file id
								String id = child.getString("id");
								String subDirPath = path + "/" + child.getString("name");
								CloudFileIdHolder.updateId(subDirPath, id);
							}
						}
					}
				}
			}
		}
		return result;
	}

	public static int checkCode(JSONObject obj) throws JSONException {
		if (obj.has("code")) {
			return obj.getInt("code");
		} else {
			return -1000;
		}
	}

    /**
     * Gives 2 for code 50203, 1 for code 0 with data.info, 0 for code 0 with data but no info, the
     * code itself for any other nonzero code, and -1000 when code is missing or code 0 comes
     * without data.
     */
    public static int checkUploadFile(JSONObject obj) throws JSONException {
		if (obj.has("code")) {
			int code = obj.getInt("code");
			if (code == 50203) {
				return 2;
			} else if (code == 0) {
				if (obj.has("data") && obj.getJSONObject("data") != null) {
					JSONObject data = obj.getJSONObject("data");
					if (data.has("info")) {
						return 1;
					}
					return 0;
				}
			} else {
				return code;
			}
		}
		return -1000;
	}

	/**
	 * Appends to out instead of returning a list, so entries add to whatever out already holds; a
	 * nonzero code or a missing list leaves out unchanged.
	 */
	public static void checkListFilesInfo(String prefix, JSONObject obj, List<IBackupRestoreTransport.CloudFileInfo> out) throws JSONException {
		if (obj.has("code") && obj.getInt("code") == 0) {
			if (obj.has("data")) {
				if (obj.getJSONObject("data") != null) {
					JSONObject data = obj.getJSONObject("data");
					if (data.has("list")) {
						if (data.getJSONArray("list") != null) {
							JSONArray array = data.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject child = array.getJSONObject(i);
								IBackupRestoreTransport.CloudFileInfo info = new IBackupRestoreTransport.CloudFileInfo();
								info.name = child.getString("name");
								// Only the exact type string dir marks a directory; any other type
								// counts as a file.
								info.isDir = "dir".equals(child.getString("type"));
								// Every entry must carry size and sha1, or JSONException stops the
								// loop with the earlier entries already in out and their ids
								// already stored.
								info.size = child.getLong("size");
                                info.sha1 = child.getString("sha1");

								// update cloud file id
								String id = child.getString("id");
								String subDirPath = prefix + "/" + info.name;
								CloudFileIdHolder.updateId(subDirPath, id);
								out.add(info);
							}
						}
					}
				}
			}
		}
	}

}
