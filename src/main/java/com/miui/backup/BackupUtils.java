package com.miui.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupUtils {

    public static final boolean DEBUG = true;

    public static final int PROGRESS_SUCCESS = 0;
    public static final int PROGRESS_RUNNING = 1;
    public static final int PROGRESS_CANCELED = 2;

    private static final String PROGRESS_RUNNING_NAME       = "backup_progress_running";
    private static final String PROGRESS_CANCELED_NAME      = "backup_progress_canceled";
    private static final String PROGRESS_FILE_PREFIX        = "backup_progress_";

    public static PackageInfo getPkgInfo(Context context, String pkgName) {
        PackageInfo info = null;
        if(context == null || pkgName == null) {
            return info;
        }
        try {
        	info =  context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
        return info;
    }
    
	/**
	 * 
	 * return "" if the path is "/" - "aa" if the path is "/aa" - "aa" if the path is "/aa/" - "aa" if
	 * the path is "aa" - "aa" if the path is "aa/" - null if the path is null
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String getFileNameFromPath(String path) {
		String filename = null;
		if(path == null) {
			return filename;
		}
		// For "/" the index becomes -1, so lastIndexOf finds nothing and substring(0, 0) gives "".
		int index = path.length() -1;
		if(path.endsWith("/")) index--;
		int start = 0;
		int num = path.lastIndexOf('/', index);
		if(num != -1) {
			start = num + 1;
		}
		filename = path.substring(start, index + 1);
		return filename;
    }
	
	/**
	 * return a string of input size value according to its unit
	 * @param num
	 * @return
	 */
	public static String getKMFormat(long num) {
		String size = "";

		double s = (double) num;
		if(s >= 1048576.0)
			size += String.format("%.2f", s / 1048576.0) + "MB"; 
		else if(s >= 1024.0) 
			size += String.format("%.2f", s / 1024.0) + "KB";
		else
			size += String.format("%d", (int) s) + "B";
		return size;
    }
	
	/**
	 * return a number string separated by comma
	 * @param num 
	 * @return
	 */
	public static String getCommaFormat(long num) {
		String size = "";
		String msize = "" + num;
		int msizeLen = msize.length();

		// The first group holds the leftover digits, or a full three when the length is a multiple
		// of 3: 1234567 gives "1,234,567" and 123456 gives "123,456".
		int s = msizeLen % 3;
		if(s == 0)
			s = 3;
		size += msize.substring(0, s);
		for(int i=s; i < msizeLen; i+=3) {
			size += "," + msize.substring(i, i+3);
		}
		return size;
	}
	
	public static String getDirNameFromDate(Context context, long timeMills) {
	    SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.dir_date_format));
	    return sdf.format(new Date(timeMills));
	}

	public static String getShowNameFromDate(Context context, long timeMills) {
	    SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_format));
	    return sdf.format(new Date(timeMills));
	}

	/**
	 * The file name must be epoch milliseconds, otherwise Long.parseLong throws
	 * NumberFormatException. The result uses the directory date format.
	 */
	public static String getShowNameFromFileName(Context context, String fileName) {
        return getDirNameFromDate(context, Long.parseLong(fileName));
	}

    /**
     * get progress by progress files under the directory
     *
     *  if the directory can't be listed, the backup is treated as running
     *  if a canceled file exists, the backup was canceled by user
     *  otherwise if a running file exists, the backup process is running
     *  otherwise the backup is successful
     *
     * @param backupDirectory
     * @return PROGRESS_RUNNING,PROGRESS_SUCCESS,PROGRESS_CANCELED
     */
    public static int getProgress(File backupDirectory){
        File[] progressFiles = backupDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.startsWith(PROGRESS_FILE_PREFIX);
            }
        });
        boolean isRunning = false;
        boolean isCanceled = false;
        // A null listing means the directory could not be read, so it is reported as running
        // rather than successful.
        if(progressFiles == null){
            isRunning = true;
        }else if(progressFiles.length > 0){
            for(File progressFile: progressFiles){
                if(TextUtils.equals(PROGRESS_CANCELED_NAME,progressFile.getName())){
                    isCanceled = true;
                }else if(TextUtils.equals(PROGRESS_RUNNING_NAME,progressFile.getName())){
                    isRunning = !isCanceled;
                }
            }
        }
        return isCanceled ? PROGRESS_CANCELED : isRunning ? PROGRESS_RUNNING : PROGRESS_SUCCESS;
    }

	public static String getPathByUri(Context context, Uri uri){
	    return getPathByUri(context, uri, true);
	}
	
	/**
	 * With parseMedia false, or an authority other than "settings" or "media", a content URI comes
	 * back as its own string.
	 */
	public static String getPathByUri(Context context, Uri uri, boolean parseMedia){
		String path = ""; 
    	if(uri == null) return path;
    	path = uri.toString();
        String scheme = uri.getScheme();
        if(ContentResolver.SCHEME_CONTENT.equals(scheme) && parseMedia) {
            String authority = uri.getAuthority();
            if("settings".equals(authority))
                path = getContentColumnValue(context, uri, Settings.System.VALUE);
            else if("media".equals(authority)) 
                path = getContentColumnValue(context, uri, MediaStore.MediaColumns.DATA);
            
            // Follows a stored value that is itself a URI with a scheme. Stopping when it equals
            // the input ends the most direct loop.
            Uri nextUri = Uri.parse(path);
            if(nextUri.getScheme() != null && !nextUri.equals(uri))
                path = getPathByUri(context, nextUri, true);
        } else if(ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        }
    	
    	return path;
    }
    
    /**
     * Never returns null: a missing cursor, an empty result or a query exception all give "".
     */
    private static String getContentColumnValue(Context context, Uri uri, String column) {
        String value = null;
        Cursor cur = null;
        try{
            cur= context.getContentResolver().query(uri, new String[] {column}, null, null, null);
            if(cur != null){
                if(cur.moveToFirst())
                    value = cur.getString(0);
                cur.close();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        if(value == null) value = "";
        
        return value;
    }

}
