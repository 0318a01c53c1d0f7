package com.miui.backup;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
    
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 
	 * return "" if the path is "/" - "aa" if the path is "/aa" - "aa" if the path is "/aa/" - "aa" if
	 * the path is "aa" - "aa" if the path is "aa/" - null if the path is null
	 */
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

    /**
     * The cloud app backup's sync authority (the account's sync switch for app backups).
     */
    private static final String CLOUD_APP_AUTHORITY = "com.miui.backup.cloud.CloudAppProvider";
    private static final String CLOUD_DATE_FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * A remote package is named "<package>-<base number>-<increment number>".
     */
    private static final char REMOTE_PKG_SEPARATOR = '-';

    public static Account getXiaomiAccount(Context context) {
        return AccountUtils.getXiaomiAccount(context);
    }

    /**
     * Two accounts are the same only when both exist and are equal.
     */
    public static boolean isSameAccout(Account a1, Account a2) {
        return a1 != null && a1.equals(a2);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /**
     * Whether app backups sync automatically for the signed-in account.
     */
    public static boolean getSync(Context context) {
        Account account = getXiaomiAccount(context);
        return account != null && ContentResolver.getSyncAutomatically(account, CLOUD_APP_AUTHORITY);
    }

    public static void setSync(Context context, boolean sync) {
        Account account = getXiaomiAccount(context);
        if (account != null) {
            if (sync) {
                ContentResolver.setIsSyncable(account, CLOUD_APP_AUTHORITY, 1);
            }
            ContentResolver.setSyncAutomatically(account, CLOUD_APP_AUTHORITY, sync);
        }
    }

    /**
     * App backups may sync now: the account's switch is on and the system's sync is on.
     */
    public static boolean isSyncable(Context context) {
        return getSync(context) && ContentResolver.getMasterSyncAutomatically();
    }

    public static boolean isPkgInstalled(Context context, String pkgName) {
        return getPkgInfo(context, pkgName) != null;
    }

    /**
     * The path of the installed apk, or null when the package is not installed.
     */
    public static String getAppFilePath(Context context, String pkgName) {
        PackageInfo info = getPkgInfo(context, pkgName);
        return info == null || info.applicationInfo == null ? null : info.applicationInfo.sourceDir;
    }

    /**
     * The installed version of the package, or -1 when it is not installed.
     */
    public static int getVersionCode(Context context, String pkgName) {
        PackageInfo info = getPkgInfo(context, pkgName);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * The version of an apk file, or -1 when it cannot be read.
     */
    public static int getVersionCode(File apkFile) {
        PackageInfo info = getArchiveInfo(apkFile);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * The package name of an apk file, or null when it cannot be read.
     */
    public static String getPackageName(File apkFile) {
        PackageInfo info = getArchiveInfo(apkFile);
        return info == null ? null : info.packageName;
    }

    private static PackageInfo getArchiveInfo(File apkFile) {
        Context context = BackupApp.getAppContext();
        if (context == null || apkFile == null || !apkFile.isFile()) {
            return null;
        }
        return context.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
    }

    /**
     * The MD5 (hex) of the package's signatures taken together, or "" without signatures.
     */
    public static String getSignaturesMD5(Signature[] signatures) {
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (Signature signature : signatures) {
                md.update(signature.toByteArray());
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static Drawable getDrawable(Context context, String pkgName) {
        try {
            return context.getPackageManager().getApplicationIcon(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns whether the PNG was written.
     */
    public static boolean writeBitmapToPngFile(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the PNG is already written or the write has failed
                }
            }
        }
    }

    /**
     * The name the backup was made on: its device name, else the device model.
     */
    public static String getDeviceName(Context context, String deviceName, String device) {
        return !TextUtils.isEmpty(deviceName) ? deviceName : device;
    }

    public static String formatSize(long size) {
        return getKMFormat(size);
    }

    public static String getCurrentDate() {
        return getDateString(System.currentTimeMillis());
    }

    public static String getDateString(long time) {
        return new SimpleDateFormat(CLOUD_DATE_FORMAT).format(new Date(time));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static IBackupRestoreTransport.Package getRemotePkg(String pkgName, long baseNum, long incNum) {
        return new IBackupRestoreTransport.Package(pkgName + REMOTE_PKG_SEPARATOR + baseNum
                + REMOTE_PKG_SEPARATOR + incNum);
    }

    public static String getPkgName(IBackupRestoreTransport.Package pkg) {
        int inc = pkg.path.lastIndexOf(REMOTE_PKG_SEPARATOR);
        int base = inc > 0 ? pkg.path.lastIndexOf(REMOTE_PKG_SEPARATOR, inc - 1) : -1;
        return base > 0 ? pkg.path.substring(0, base) : pkg.path;
    }

    /**
     * -1 when the name carries no base number.
     */
    public static long getBaseNum(IBackupRestoreTransport.Package pkg) {
        int inc = pkg.path.lastIndexOf(REMOTE_PKG_SEPARATOR);
        int base = inc > 0 ? pkg.path.lastIndexOf(REMOTE_PKG_SEPARATOR, inc - 1) : -1;
        return base > 0 ? parseNum(pkg.path.substring(base + 1, inc)) : -1;
    }

    /**
     * -1 when the name carries no increment number.
     */
    public static long getIncNum(IBackupRestoreTransport.Package pkg) {
        int inc = pkg.path.lastIndexOf(REMOTE_PKG_SEPARATOR);
        return inc > 0 ? parseNum(pkg.path.substring(inc + 1)) : -1;
    }

    private static long parseNum(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String getApkFileName(String pkgName) {
        return pkgName + ".apk";
    }

    public static String getDataZipFileName(String pkgName) {
        return pkgName + "_data.zip";
    }

    public static String getDataTarFileName(String pkgName) {
        return pkgName + "_data.tar";
    }

    public static String getDataInfoFileName(String pkgName) {
        return pkgName + "_data_info.xml";
    }

    public static String getIconFileName(String pkgName) {
        return pkgName + "_icon.png";
    }

    /**
     * Uploaded last, so a package whose flag file is present is complete on the cloud.
     */
    public static String getIntegrityFlagFileName() {
        return "integrity_flag";
    }

    public static String getIntegrityFlagFileContent() {
        return "complete";
    }

    /**
     * Marks an increment package with the SHA-1 of the base data zip it was made against.
     */
    public static String getIncrementDataBaseSha1FileName(String sha1) {
        return "base_" + sha1;
    }

    private static File getCloudTmpDir(Context context) {
        return new File(context.getCacheDir(), "cloud_app_backup");
    }

    public static File getBackupPkgTmpDir(Context context, String pkgName) {
        return new File(new File(getCloudTmpDir(context), "backup"), pkgName);
    }

    public static File getRestorePkgTmpDir(Context context, String pkgName) {
        return new File(new File(getCloudTmpDir(context), "restore"), pkgName);
    }

    public static File getIconTmpDir(Context context) {
        return new File(getCloudTmpDir(context), "icon");
    }

    public static File getDataInfoTmpDir(Context context, Account account) {
        return new File(new File(getCloudTmpDir(context), "data_info"), account.name);
    }

    /**
     * The backup and restore records stay in the app's files, which the cache clean-up leaves.
     */
    public static File getRecordTmpDir(Context context) {
        return new File(context.getFilesDir(), "cloud_app_record");
    }
}
