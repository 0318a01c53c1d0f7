/*
 * Static helpers for the backup flow, grouped around a few jobs. Backup file names are built as
 * "name(package).bak", and the matching zip and pak paths are derived from them. A backup's XML
 * descriptor is written from its selected items, archives are unpacked, and directories and files
 * are created, copied and deleted. Installed packages are queried for labels, icons, sizes and the
 * set of items a backup covers. Three process-wide concurrent maps hold app labels, app icons and
 * file modification times, and the clear methods empty them.
 */
package com.miui.backup;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.provider.SystemSettings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.MutableBoolean;
import android.util.Pair;
import android.util.Xml;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.miui.backup.nas.NASBackupUtils;
import com.miui.backup.service.BRItem;
import com.miui.backup.storage.StorageHelper;
import com.miui.backup.utils.PermissionUtils;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import miui.app.backup.BackupFileResolver;
import miui.app.backup.BackupManager;
import miui.maml.util.AppIconsHelper;
import miui.os.Build;
import miui.os.Environment;
import miui.os.FileUtils;
import miuix.core.util.SystemProperties;

import org.xmlpull.v1.XmlSerializer;

public class Utils {
    /**
     * Joins the root, the feature name and the package, e.g. root "/x", name "Notes", package
     * "com.a" give "/x/Notes(com.a).bak".
     */
    public static final String generateBakFileName(Context context,
            String rootPath,
            String packageName,
            int feature) {
        String appName = getFeatureName(context, packageName, feature);
        String fileName = rootPath + File.separator + appName + "(" + packageName + ").bak";
        return fileName;
    }

    /**
     * Precondition: a non-null path must contain ".bak", or substring(0, -1) throws. The text from
     * the last ".bak" onward becomes ".zip", so "/x/Notes(com.a).bak" gives "/x/Notes(com.a).zip".
     * A null path returns null.
     */
    public static final String getZipPathFromBakFile(String bakFilePath) {
        String zipPath = null;
        if (bakFilePath != null) {
            zipPath = bakFilePath.substring(0, bakFilePath.lastIndexOf(".bak"));
            zipPath = zipPath + ".zip";
        }

        return zipPath;
    }

    /**
     * Collects only regular files at any depth below dir; the directories themselves are not
     * added.
     */
    public static ArrayList<File> getAllSubfiles(File dir){
        ArrayList<File> allfiles = new ArrayList<File>();
        traverseFiles(allfiles, dir);
        return allfiles;
    }

    /**
     * Recurses depth-first, and listFiles returning null (for example an unreadable directory)
     * just ends that branch.
     */
    private static void traverseFiles(ArrayList<File> container,File tmp){

        if(tmp.isDirectory()){
            File[] files = tmp.listFiles();
            if(files != null){
                for(File f : files) traverseFiles(container, f);
            }
        }else{
            container.add(tmp);
        }
    }

    /**
     * Same cut as the one-argument form, with timeFlag inserted before the extension:
     * "/x/Notes(com.a).bak" with "_1" gives "/x/Notes(com.a)_1.zip". The path must contain ".bak".
     */
    public static final String getZipPathFromBakFile(String bakFilePath, String timeFlag) {
        String zipPath = null;
        if (bakFilePath != null) {
            zipPath = bakFilePath.substring(0, bakFilePath.lastIndexOf(".bak"));
            zipPath = zipPath + timeFlag + ".zip";
        }
        return zipPath;
    }

    /**
     * Builds the ".baksd_pak" companion in the same way: "/x/Notes(com.a).bak" with "_1" gives
     * "/x/Notes(com.a)_1.baksd_pak".
     */
    public static final String getPakPathFromBakFile(String bakFilePath, String timeFlag) {
        String zipPath = null;
        if (bakFilePath != null) {
            zipPath = bakFilePath.substring(0, bakFilePath.lastIndexOf(".bak"));
            zipPath = zipPath + timeFlag + ".baksd_pak";
        }
        return zipPath;
    }

    /**
     * Compares file names only, ignoring directories: bak "Notes(com.a).bak" has prefix
     * "Notes(com.a)", so pak "Notes(com.a)_1.zip" matches. A pak without the .zip or .baksd_pak
     * ending, or a bak without .bak, gives false.
     */
    public static boolean isSdPakFileFromBakFile(String bakFilePath, String pakFilePath) {
        boolean ret = false;
        if (pakFilePath.endsWith(".zip") || pakFilePath.endsWith(".baksd_pak")) {
            if (bakFilePath.endsWith(".bak")) {
                File pakFile = new File(pakFilePath);
                File bakFile = new File(bakFilePath);
                int index = bakFile.getName().lastIndexOf(".bak");
                String bakPreFix = bakFile.getName().substring(0, index);
                ret = pakFile.getName().startsWith(bakPreFix);
            }
        }
        return ret;
    }

    // Strip the trailing "(...)" part from the name.
    public static final String resolveBakFileName(String fileName) {
        // Both brackets must sit past index 0, so "Notes(com.a).bak" becomes "Notes" while "(x)"
        // is returned unchanged. Anything after the last '(' is dropped, the extension included.
        int i = fileName.lastIndexOf(')');
        if ((i > 0) && (i < fileName.length())) {
            i = fileName.lastIndexOf('(');
            if ((i > 0) && (i < fileName.length())) {
                fileName = fileName.substring(0, i);
            }
        }

        return fileName;
    }

    /**
     * Served from mAppNameCache when present. Otherwise the label is loaded and newlines become
     * spaces so the name stays on one line inside file names. An uninstalled package returns null
     * and is not cached.
     */
    public static final String getAppName(Context context, String packageName) {
        String appName = mAppNameCache.get(packageName);
        if (appName != null) {
            return appName;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            // Only a non-null label reaches put, which matters because the concurrent map rejects
            // null values.
            appName = pInfo.applicationInfo.loadLabel(pm).toString().replace('\n', ' ');
            mAppNameCache.put(packageName, appName);
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return appName;
    }

    /**
     * Any non-zero resource id from Customization is used; otherwise the generic "apps and data"
     * description applies.
     */
    public static final String getFeatureDesc(Context context, String packageName, int feature) {
        String desc;
        int resId = Customization.getFeatureDesc(packageName, feature);
        if (resId != 0) {
            desc = context.getString(resId);
        } else {
            desc = context.getString(R.string.apps_and_data_item_desc);
        }
        return desc;
    }

    /**
     * A positive resource id from Customization wins; otherwise the installed app's label is used,
     * which can be null when the package is missing.
     */
    public static final String getFeatureName(Context context, String packageName, int feature) {
        String name;
        int resId = Customization.getFeatureName(packageName, feature);
        if (resId > 0) {
            name = context.getString(resId);
        } else {
            name = getAppName(context, packageName);
        }
        return name;
    }

    /**
     * "/x/Notes(com.a).bak" gives "Notes", and "/x/Notes.bak" without a bracket cuts at the last
     * dot instead. A name with neither '(' nor '.' makes substring throw; null or empty gives
     * null.
     */
    public static final String getFeatureNameFromBakFileName(String bakFileName) {
        String name = null;
        if (!TextUtils.isEmpty(bakFileName)) {
            int index = bakFileName.lastIndexOf("(");
            if (index == -1) {
                index = bakFileName.lastIndexOf(".");
            }
            name = bakFileName.substring(bakFileName.lastIndexOf(File.separator) + 1, index);
        }
        return name;
    }

    /**
     * The order of the checks sets priority: files_for_backup is 4, then account items 3, then
     * system items 1, and everything else 2. A pair listed both as account and as system therefore
     * gets 3.
     */
    public static final int getBRItemType(String packageName, int feature) {
        int type;
        if ("files_for_backup".equals(packageName)) {
            type = 4;
        } else if (isAccountItem(packageName, feature)) {
            type = 3;
        } else if (isSystemItem(packageName, feature)) {
            type = 1;
        } else {
            type = 2;
        }
        return type;
    }

    /**
     * Matches on the package and the exact feature together; the same package with another feature
     * is not an account item.
     */
    public static final boolean isAccountItem(String packageName, int feature) {
        boolean b = false;
        for (Pair<String, Integer> pair : Customization.ACCOUNT_BRITEMS) {
            if (pair.first.equals(packageName) && (pair.second == feature)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Same exact-pair match against the system item list.
     */
    public static final boolean isSystemItem(String packageName, int feature) {
        boolean b = false;
        for (Pair<String, Integer> pair : Customization.SYSAPP_BRITEMS) {
            if (pair.first.equals(packageName) && (pair.second == feature)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Existence is checked with flags 0; only NameNotFoundException means absent.
     */
    public static final boolean isPkgExist(PackageManager pm, String packageName) {
        boolean ret = false;
        try {
            pm.getPackageInfo(packageName, 0);
            ret = true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }

    /**
     * Whole hours and minutes are shown and seconds are dropped: 3,725,000 ms gives 3725 s, then
     * 62 min and 5 s, then 1 h and 2 min, which prints hours then minutes. Under one minute, e.g.
     * 45,000 ms, the fixed seconds string replaces everything.
     */
    public static final String getTimeString(Context context, long time) {
        String timeStr = "";
        int second = (int)(time / 1000);
        int minute = second / 60;
        second = second % 60;
        int hour = minute / 60;
        minute = minute % 60;
        if (hour > 0) {
            timeStr = timeStr
                    + context.getResources().getQuantityString(R.plurals.trans_time_format_hours,
                            hour,
                            hour);
        }
        if (minute > 0) {
            timeStr = timeStr
                    + context.getResources().getQuantityString(R.plurals.trans_time_format_minute,
                            minute,
                            minute);
        }
        // This check runs after the appends, so an empty result is never returned.
        if ((hour == 0) && (minute == 0)) {
            timeStr = context.getResources().getString(R.string.trans_time_format_second);
        }
        return timeStr;
    }

    //get Formated Time 
    public static final String generateBakRootFileName(Context context, long date) {
        // The date pattern comes from a string resource, so the directory name follows the current
        // locale's resources.
        SimpleDateFormat formater = new SimpleDateFormat(context.getString(R.string.dir_date_format));
        return formater.format(new Date(date));
    }
    
    public static final void writeBackupDescript(File descriptFile,
            long date,
            long totalSize,
            ArrayList<BRItem> selectedItems,
            boolean begginerMode,
            String encryptedPwd) throws IOException {
    	// Passes a null context, so the files_for_backup secondary-storage paths are written
    	// unchanged.
    	writeBackupDescript(null,descriptFile,date,totalSize,selectedItems,begginerMode,encryptedPwd);
    }

    /**
     * The whole XML is built in memory first and written in one go only after serialization
     * succeeds, so a serializer failure leaves any existing descriptor untouched. The elements
     * appear in a fixed order, and "key" is present only when an encrypted password is given.
     */
    public static final void writeBackupDescript(Context context, File descriptFile,
            long date,
            long totalSize,
            ArrayList<BRItem> selectedItems,
            boolean begginerMode,
            String encryptedPwd) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        // Descriptor format version written as bakVersion.
        int version = 2;
        String device = Build.DEVICE;
        String miuiVersion = android.os.Build.VERSION.INCREMENTAL;

        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "MIUI-backup");
        addXmlNode(serializer, "bakVersion", String.valueOf(version));
        addXmlNode(serializer, "autoBackup", String.valueOf(begginerMode));
        addXmlNode(serializer, "device", device);
        addXmlNode(serializer, "miuiVersion", miuiVersion);
        addXmlNode(serializer, "date", String.valueOf(date));
        if (!TextUtils.isEmpty(encryptedPwd)) {
            addXmlNode(serializer, "key", encryptedPwd);
        }
        addXmlNode(serializer, "size", String.valueOf(totalSize));
        writePackagesToXml(context, serializer, selectedItems);
        serializer.endTag("", "MIUI-backup");
        serializer.endDocument();
        String fileContent = writer.toString();

        // Creates or re-permissions the file before it is opened; the result of createFile is not
        // checked.
        createFile(descriptFile);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(descriptFile);
            // The string is encoded with the platform default charset, while the declaration says
            // UTF-8.
            os.write(fileContent.getBytes());
        }
        finally {
            if (os != null) {
                os.close();
            }
        }

    }

    /**
     * A null value becomes an empty element, so every node is always written with a text child.
     */
    private static void addXmlNode(XmlSerializer serializer, String nodeName, String value)
            throws IOException {
        if (value == null) {
            value = "";
        }
        serializer.startTag("", nodeName);
        serializer.text(value);
        serializer.endTag("", nodeName);
    }

    /**
     * Writes one package element per item, with file lists first and then the size fields; the
     * split APK pair is added only when splitApkPath is set.
     */
    private static void writePackagesToXml(Context context, XmlSerializer serializer,
            ArrayList<BRItem> items) throws IOException {
        serializer.startTag("", "packages");
        for (BRItem item : items) {
            serializer.startTag("", "package");
            addXmlNode(serializer, "packageName", item.packageName);
            addXmlNode(serializer, "feature", String.valueOf(item.feature));
            // Plain files keep their full paths. A path under the secondary storage root has that
            // root swapped for "/storage/sdcardSEC", so the recorded path does not depend on this
            // device's mount point. No swap happens without a context or secondary storage.
            if ("files_for_backup".equals(item.packageName)) {
            	String sdPath = null;
            	if(context!=null){
            		sdPath = StorageUtils.getSecondaryStoragePath(context);
            	}
                for (String filePath : item.localFileList) {
                	if(!TextUtils.isEmpty(sdPath)&&filePath.startsWith(sdPath)){
                		//replace path
                		filePath = filePath.replaceFirst(sdPath, "/storage/sdcardSEC");
                	}
                    addXmlNode(serializer, "bakFile", filePath);
                }
            } else {
                // For app items every entry except the last is written as it stands, and the bak
                // file's bare name takes the last one's place. With an empty list the loop runs
                // zero times and only the bak name is written.
                for (int i = 0; i < item.localFileList.size() - 1; i++) {
                    addXmlNode(serializer, "bakFile", item.localFileList.get(i));
                }
                addXmlNode(serializer,
                        "bakFile",
                        new File(item.bakFilePath).getName());
            }
            addXmlNode(serializer, "bakType", String.valueOf(item.type));
            addXmlNode(serializer, "pkgSize", String.valueOf(item.totalSize));
            addXmlNode(serializer, "sdSize", String.valueOf(item.transingSdTotalSize));
            addXmlNode(serializer, "bakFileSize", String.valueOf(item.bakFileSize));
            addXmlNode(serializer, "transingTotalSize", String.valueOf(item.transingTotalSize));
            if (item.splitApkPath != null) {
                addXmlNode(serializer, "splitApkFile", item.splitApkPath);
                addXmlNode(serializer, "splitApkSize", String.valueOf(item.splitFileSize));
            }
            serializer.endTag("", "package");
        }
        serializer.endTag("", "packages");
    }
    

    /**
     * Children are removed first because File.delete fails on a non-empty directory. Failed
     * deletes are ignored and null is accepted.
     */
    public static void deleteFile(File file){
    	if(file!=null){
    		final File[] children = file.isDirectory() ? file.listFiles()
                    : null;
    		if(children!=null){
    			for (File f : children) {
    				deleteFile(f);
    			}
    		}
    		file.delete();
    	}
    }
    
    /**
     * Empties the directory recursively but keeps dirname itself; delete results are ignored.
     */
    public static void deleteContents(File dirname) {
        File[] contents = dirname.listFiles();
        if (contents != null) {
            for (File file : contents) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                file.delete();
            }
        }
    }
    

    /**
     * Delegates the system-app decision to the backup manager.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        return BackupManager.isSysAppForBackup(context, packageName);
    }

    /**
     * Only feature 3 of com.android.settings is excluded; every other package and feature pair
     * returns true.
     */
    public static boolean isNeedBackupOrRestore(String pkgName, int feature) {
        boolean ret = true;
        if (TextUtils.equals(pkgName, "com.android.settings") && feature == 3) {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Ensures parents recursively before creating f, and every existing or new directory along the
     * way is given mode 0777. A plain file anywhere on the path makes the call return false.
     */
    public static boolean makeDirs(File f) {
        // Make sure that all the parent dirs are created first
        boolean res = true;

        if (f.exists()) {
            if (f.isDirectory()) {
                FileUtils.chmod(f.getAbsolutePath(), 0777);
            } else {
                res = false;
            }
        } else {
            File p = f.getParentFile();
            if (!makeDirs(p)) {
                res = false;
            } else if (f.mkdir()) {
                FileUtils.chmod(f.getAbsolutePath(), 0777);
            } else {
                res = false;
            }
        }

        return res;
    }
    
    /**
     * Streams the bytes in 4 KB chunks, then in finally flushes and syncs the descriptor so the
     * data reaches storage before close. A sync failure is swallowed, and both streams are closed
     * even when a read or write throws.
     */
    public static void copyFile(File src,File dest)throws IOException{
        InputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dest);

        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.flush();
            try {
                out.getFD().sync();
            } catch (IOException e) {
            }
            in.close();
            out.close();  
        }
    }

    /**
     * An existing file only has its mode set to 0666, and that chmod result is returned. A
     * directory at the path gives false. A new file is created and chmodded, but that chmod result
     * is ignored.
     */
    public static boolean createFile(File f)throws IOException{
        boolean res = true;

        if (f.exists()) {
            if (!f.isDirectory()) {
                res=FileUtils.chmod(f.getAbsolutePath(), 0666);
            } else {
                res = false;
            }
        } else {
            if (f.createNewFile()) {
                FileUtils.chmod(f.getAbsolutePath(), 0666);
            } else {
                res = false;
            }
        }

        return res;
    }
    
    /**
     * Counts only the length of the base APK at sourceDir and returns -1 when the package is not
     * installed.
     */
    public static long predictTotalSize(PackageManager pm, String pkg) {
        long result = -1;
        try {
            final PackageInfo pi = pm.getPackageInfo(pkg, 0);
            final File srcFile = new File(pi.applicationInfo.sourceDir);
            result = srcFile.length();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }
    
    /**
     * A file without a header counts as version 1; otherwise the header's version is returned.
     */
    public static int getBakFileVersion(File bakFile) throws IOException {
        int version = 1;
        BackupFileResolver.BackupFileMiuiHeader header = BackupFileResolver.getMiuiHeader(bakFile);
        if (header != null) {
            version = header.version;
        }
        return version;
    }
    
    /**
     * Reads byte by byte up to '\n', which is consumed and not returned; a '\r' stays in the text.
     * Each byte becomes one char, so this suits single-byte text. At end of stream the partial
     * line is returned, and an empty string there looks the same as an empty line.
     */
    public static String readLine(InputStream is) throws IOException {
        StringBuilder buf = new StringBuilder(80);
        while (true) {
            int e = is.read();
            if (e < 0) return buf.toString();
            if (e == '\n') break;
            buf.append((char)e);
        }

        return buf.toString();
    }

    /**
     * Creates the target directory first, and a null or missing bak file makes this a no-op. Only
     * file entries are written, and their parent directories are created from the entry paths.
     */
    public static void unZipBakFile(File parentFile, File bakFile) throws IOException {
        if(!parentFile.exists()){
        	parentFile.mkdirs();
        }
        if ((bakFile != null) && bakFile.exists()) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(bakFile);
                // The trailing separator makes the prefix test require a real child. A sibling
                // such as "/a/outX" does not pass for "/a/out", and entries like "../x" that
                // resolve outside are rejected with IOException.
                String parentPath = parentFile.getCanonicalPath() + File.separator;
                Enumeration<ZipEntry> enumeration = (Enumeration<ZipEntry>)zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry entry = enumeration.nextElement();
                    if (!entry.isDirectory()) {
                        File outFile = new File(parentFile, entry.getName());
                        if (!outFile.getCanonicalPath().startsWith(parentPath)) {
                            throw new IOException("Invalid zip entry name: " + entry.getName());
                        }
                        outFile.getParentFile().mkdirs();
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            inputStream = zipFile.getInputStream(entry);
                            outputStream = new FileOutputStream(outFile);
                            byte[] buffer = new byte[1024];
                            int readCount = 0;
                            // Reading stops at the first non-positive count. Both streams are
                            // closed per entry in finally, and the ZipFile is closed in the outer
                            // finally.
                            while ((readCount = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, readCount);
                            }
                        }
                        finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }
                    }
                }
            }
            finally {
                if (zipFile != null) {
                    zipFile.close();
                }
            }

        }
    }

    /**
     * Dashes are removed first, and the '_' position then picks one of two layouts. At index 8 the
     * text reads yyyyMMdd_HHmmss. Otherwise it reads HHmmss, one separator, then MMddyyyy, with
     * the year at indices 11 to 15.
     */
    public static long oldFomartedTimeToTimeMilli(String oldFomartedTimeString) {  
        String str = oldFomartedTimeString.replaceAll("-", "");  
          
        int year = 0;  
        int month = 0;  
        int day = 0;  
        int hour = 0;  
        int min = 0;  
        int sec = 0;  
        Calendar calendar = null;  

        if (str.indexOf('_') == 8) {  
            year = Integer.parseInt(str.substring(0, 4));  
            month = Integer.parseInt(str.substring(4, 6));  
            day = Integer.parseInt(str.substring(6, 8));  
            hour = Integer.parseInt(str.substring(9, 11));  
            min = Integer.parseInt(str.substring(11, 13));  
            sec = Integer.parseInt(str.substring(13, 15));  

            //set value  
            calendar = Calendar.getInstance();  
            calendar.clear(Calendar.MILLISECOND);  
            // Calendar months are zero-based, hence month - 1; the time is read in the default
            // time zone with milliseconds cleared.
            calendar.set(year, month - 1, day, hour, min, sec);  
            return  calendar.getTimeInMillis();  
        } else {  
            hour = Integer.parseInt(str.substring(0, 2));  
            min = Integer.parseInt(str.substring(2, 4));  
            sec = Integer.parseInt(str.substring(4, 6));  
            month = Integer.parseInt(str.substring(7, 9));  
            day = Integer.parseInt(str.substring(9, 11));  
            year = Integer.parseInt(str.substring(11, 15));  

            //set value  
            calendar = Calendar.getInstance();  
            calendar.clear(Calendar.MILLISECOND);  
            calendar.set(year, month - 1, day, hour, min, sec);  
            // Same conversion for the time-first layout; non-digit text in any field makes
            // parseInt throw.
            return  calendar.getTimeInMillis();  
        }  
    }  
    
    public static String getFileNameWithoutExtension(File f) {
        return getFileNameWithoutExtension(f.getName());
    }

    /**
     * Prefers the APK name recorded in the file's header and falls back to the file name without
     * its extension.
     */
    public static String getBakFileItemName(File bakFile) {
        String ret = null;
        BackupFileResolver.BackupFileMiuiHeader header = BackupFileResolver.getMiuiHeader(bakFile);
        if (header != null) {
            ret = header.apkName;
        } else {
            ret = getFileNameWithoutExtension(bakFile);
        }
        return ret;
    }

    /**
     * Only a dot after index 0 counts, so ".nomedia" stays whole and "a.tar.gz" gives "a.tar".
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        return index > 0 ? fileName.substring(0, index) : fileName;
    }
    
    public static String getDeviceName(Context context) {
        return SystemSettings.System.getDeviceName(context);
    }
    
    /**
     * Maps the backup mode to a root: 1 is the current path, 2 SMB, 3 transfer temp, 5 USB and 6
     * the NAS local temp path. Any other mode, such as 4, returns null.
     */
    public static String getBackupRootPath(Context cxt, int backupMode) {
        String rootPath = null;
        switch (backupMode) {
            case 1:
                rootPath = Customization.getCurrentBackupPath(cxt);
                break;
            case 2:
                rootPath = Customization.getSmbBackupRootPath(cxt);
                break;
            case 3:
                rootPath = Customization.getTransTempBackupRootPath();
                break;
            case 5:
                // The current USB storage is refreshed first so the root reflects the drive
                // attached now.
                StorageHelper storageHelper = StorageHelper.getInstance();
                storageHelper.updateCurrentUsbStorage();
                rootPath = storageHelper.getUsbBackupRootPath();
                break;
            case 6:
                rootPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH;
                break;
        }
        return rootPath;
    }
    
    /**
     * Lists every system and account item package, then installed user apps picked by the same
     * test as isBRUserApp. Duplicates are not removed, so a package with several features appears
     * more than once.
     */
    public static ArrayList<String> getPkgNameList(Context context) {
        ArrayList<String> pkgNameList = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        for (Pair<String, Integer> p : Customization.SYSAPP_BRITEMS) {
        		pkgNameList.add(p.first);
        }
        for (Pair<String, Integer> p : Customization.ACCOUNT_BRITEMS) {
        	pkgNameList.add(p.first);
        }
        for (PackageInfo info : pm.getInstalledPackages(0)) {          //find all 3d party apps
            if (info.applicationInfo != null
                    && !Utils.isSystemApp(context, info.applicationInfo.packageName)
                    && info.applicationInfo.uid >= Process.FIRST_APPLICATION_UID
                    && !info.applicationInfo.packageName.equals(context.getApplicationInfo().packageName)) {
            	pkgNameList.add(info.packageName);
            }
        }
        return pkgNameList;
    }

    /**
     * Loads the app's label from its own resources with the locale set to China. A missing package
     * or label resource returns "", and a labelRes of 0 also lands in the NotFoundException catch.
     */
    public static String getChinaLocalAppLabel(Context context, String packageName) {
        String label = "";
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (null != applicationInfo) {
                Configuration config = new Configuration();
                config.locale = Locale.CHINA;
                Resources appLabelRes = packageManager.getResourcesForApplication(packageName);
                appLabelRes.updateConfiguration(config, context.getResources().getDisplayMetrics());
                label = appLabelRes.getString(applicationInfo.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, packageName + " failed to obtain app locale label!");
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, packageName + " failed to obtain app locale label!");
        }
        return label;
    }
    
    /**
     * Served from sAppIconCache when present. Otherwise the themed icon helper is tried and the
     * plain application icon is the fallback. A missing package returns null and nothing is
     * cached.
     */
    public static Drawable getIconByPackageName(Context context,String packageName){
        Drawable iconDrawable = sAppIconCache.get(packageName);
        if (iconDrawable != null) {
            return iconDrawable;
        }
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appinfo;
        try {
            appinfo = pm.getApplicationInfo(packageName, 0);
            iconDrawable = AppIconsHelper.getIconDrawable(
                    context.getApplicationContext(), appinfo, pm, 60000);
            if(iconDrawable==null){
                iconDrawable = appinfo.loadIcon(pm);
            }
            // The null check is needed because the concurrent map rejects null values.
            if (iconDrawable != null) {
                sAppIconCache.put(packageName, iconDrawable);
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    
        return iconDrawable;
    }
    

    
    /**
     * Only two levels are scanned: each top-level directory and each directory directly inside it.
     * Plain files are skipped, and unreadable directories return null from listFiles and are
     * passed over.
     */
    public static ArrayList<String> getAppFolderOnSdcard() {
        // Collect the top-level folders on external storage and their direct subfolders.
        ArrayList<String> quaryPaths = new ArrayList<String>();
        File rootFile = Environment.getExternalStorageDirectory();
        File[] rootFiles = rootFile.listFiles();
        if (rootFiles != null) {
            for (File file : rootFiles) {
                if (file.isDirectory()) {
                    quaryPaths.add(file.getAbsolutePath());
                    File[] childfiles = file.listFiles();
                    if(childfiles!= null){
                        for (File childfile : childfiles) {
                            if(childfile.isDirectory()){
                                quaryPaths.add(childfile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
        return quaryPaths;
        
    }

    private static final String TAG = "Backup:Utils";
    
    /**
     * The agent's options are set before update() so that this check runs with auto popup, mobile
     * data allowed and auto update.
     */
    public static void checkUpdate(Context context) {
        XiaomiUpdateAgent.setUpdateAutoPopup(true);
        XiaomiUpdateAgent.setCheckUpdateOnlyWifi(false);
        XiaomiUpdateAgent.setAutoUpdate(true);
        XiaomiUpdateAgent.update(context);
    }

    /**
     * App labels by package name, filled by getAppName.
     */
    private static final Map<String, String> mAppNameCache = new ConcurrentHashMap<String, String>();
    /**
     * App icons by package name, filled by getIconByPackageName.
     */
    private static final Map<String, Drawable> sAppIconCache = new ConcurrentHashMap<String, Drawable>();
    /**
     * Last-modified times of files already handed to a transfer, by path.
     */
    private static final Map<String, Long> sFileLastModifySendMap = new ConcurrentHashMap<String, Long>();
    private static final String PROP_FORCE_32BIT_INSTALL = "persist.sys.force_32bit_install";
    private static final String PROP_FAKE_32BIT_SUPPORT = "ro.product.fake_32bit_support";
    /**
     * Characters that a file name on a FAT storage or in a zip entry cannot hold.
     */
    private static final String INVALID_NAME_CHARS = "\\:*?\"<>|";

    /**
     * Returns the live cache, not a copy, so callers' changes affect later getAppName lookups.
     */
    public static Map<String, String> getmAppNameCache() {
        return mAppNameCache;
    }

    public static void clearAppIconCache() {
        sAppIconCache.clear();
    }

    public static void clearFileLastModifySendMap() {
        sFileLastModifySendMap.clear();
    }

    /**
     * True when the file name of the path is empty or has a character that FAT or zip cannot
     * hold.
     */
    public static boolean isInvalidName(String path) {
        // "a/b:c" yields name "b:c" and is invalid because of ':'. A path with an empty name, such
        // as "/", is invalid too.
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        String name = new File(path).getName();
        if (name.isEmpty()) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control characters below 0x20 are rejected along with the listed characters.
            if (c < 0x20 || INVALID_NAME_CHARS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isNightMode() {
        // Reads the application context's UI mode and returns false when no application context is
        // available yet.
        Context context = BackupApp.getAppContext();
        return context != null && (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isLockscreenSecure(Context context) {
        // False when the keyguard service is unavailable or no secure lock is set.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardSecure();
    }

    /**
     * On international builds the global permission page stands in for the first-run consent
     * page while any backup permission is still missing.
     */
    public static boolean shouldShowAlternativeUi(Context context) {
        // Domestic builds never show it. On international builds the first permission not granted
        // returns true at once.
        if (!Build.IS_INTERNATIONAL_BUILD) {
            return false;
        }
        for (String permission : PermissionUtils.getBackupPermissions(context)) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether 32-bit apps are installed as they are (the user chose so on the compatibility page).
     */
    public static boolean getForce32BitInstall() {
        // False when the property is unset.
        return SystemProperties.getBoolean(PROP_FORCE_32BIT_INSTALL, false);
    }

    /**
     * Whether the device runs 32-bit apps through a compatibility layer instead of natively.
     */
    public static boolean getFake32BitSupport() {
        // False when the property is unset.
        return SystemProperties.getBoolean(PROP_FAKE_32BIT_SUPPORT, false);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPkgExist(context.getPackageManager(), packageName);
    }

    /**
     * A user app that a backup takes: not a system app, an application uid, and not this app.
     */
    public static boolean isBRUserApp(Context context, PackageInfo info) {
        // Same criteria as the filter in getPkgNameList, but it compares against this app's
        // package name and tolerates a null PackageInfo.
        return info != null && info.applicationInfo != null
                && !isSystemApp(context, info.packageName)
                && info.applicationInfo.uid >= Process.FIRST_APPLICATION_UID
                && !info.packageName.equals(context.getPackageName());
    }

    /**
     * The old antispam package is now part of the security center, as its feature 2; true when
     * the package is that one and is not installed on its own.
     */
    public static boolean needChangePkgAndFeature(PackageManager pm, String packageName) {
        // True only for com.miui.antispam when that package is not installed on its own.
        return "com.miui.antispam".equals(packageName) && !isPkgExist(pm, packageName);
    }

    /**
     * The package and feature under which a system item is handled on this device, or null when
     * its data is handled under another item (antispam's data lives in the security center's).
     */
    public static Pair<String, Integer> compatitePkgAndFeature(PackageManager pm, Pair<String, Integer> item) {
        // Returns null in exactly the needChangePkgAndFeature case; otherwise the same pair object
        // is returned unchanged.
        return needChangePkgAndFeature(pm, item.first) ? null : item;
    }

    /**
     * Names the zip of a file set ("backup_" + suffix + ".zip"): by its type for
     * files_for_backup, "wechat" and "qq" for those apps, else the package name.
     */
    public static String getZipSuffixType(String packageName, int type) {
        // Types 5 to 8 name the media kinds; any other type gives "files".
        if ("files_for_backup".equals(packageName)) {
            switch (type) {
                case 5:
                    return "image";
                case 6:
                    return "audio";
                case 7:
                    return "video";
                case 8:
                    return "doc";
                default:
                    return "files";
            }
        }
        if (Customization.WECHAT_PKG_NAME.equals(packageName)) {
            return "wechat";
        }
        if (Customization.QQ_PKG_NAME.equals(packageName)) {
            return "qq";
        }
        return packageName;
    }

    /**
     * Returns (apk size, data size); (-1, -1) when the sizes cannot be read. A system item counts
     * only its data.
     */
    public static Pair<Long, Long> getPackageSize(Context context, PackageManager pm, String packageName,
                                                  boolean isSystemItem) {
        // The size utility returns (data, apk), and this method hands them back swapped as (apk,
        // data).
        Pair<Long, Long> sizes = PackageSizeUtil.calculatePredictedSize(context, packageName,
                new MutableBoolean(false));
        long dataSize = sizes.first;
        long apkSize = sizes.second;
        // A system item with an unknown APK size but a known data size reports an APK size of 0.
        // For example, sizes (2048, -1) become (0, 2048).
        if (isSystemItem && apkSize < 0 && dataSize >= 0) {
            apkSize = 0;
        }
        return new Pair<Long, Long>(apkSize, dataSize);
    }

    public static void showChildFragmentCompat(Fragment parent, DialogFragment dialog, String tag) {
        // The dialog is shown only when parent is non-null and added, because only then does it
        // have a usable child fragment manager.
        if (parent != null && parent.isAdded()) {
            dialog.show(parent.getChildFragmentManager(), tag);
        }
    }

    /**
     * The backup time as date and time for the restore tips.
     */
    public static String generateTipsSummaryDate(Context context, long time) {
        // Shows the date with the year and the time, formatted for the context's locale.
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * An interrupt ends the wait early and is only logged.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.w(TAG, "sleep interrupted", e);
        }
    }

    public static boolean isAboveAndroidT() {
        // True from API 33 (Tiramisu) upward, with 33 itself included.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Sets the platform's extra intent flags where the platform has them (Intent.setMiuiFlags);
     * elsewhere the intent is left as it is.
     */
    public static void setMiuiFlags(Intent intent, int flags) {
        try {
            // Looked up by reflection because the method exists only on some platform builds. Any
            // failure is logged and leaves the intent unchanged.
            Intent.class.getMethod("setMiuiFlags", int.class).invoke(intent, flags);
        } catch (Exception e) {
            Log.w(TAG, "setMiuiFlags not supported");
        }
    }

    /**
     * Tips about protecting the backup are due while the device has no secure lock screen.
     */
    public static boolean needToShowSecurityTips() {
        // False when no application context is available.
        Context context = BackupApp.getAppContext();
        return context != null && !isLockscreenSecure(context);
    }
}
