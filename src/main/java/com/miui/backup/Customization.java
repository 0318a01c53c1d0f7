/*
 * Holds the backup app's fixed names, storage paths and item tables, and answers lookups over
 * them. Static blocks fill a table of package → feature → (title resource, summary resource) and
 * the list of system-app items in the order they are added. A second table maps old-format stored
 * file names to a package and a feature. Storage-path methods pick between the secondary and
 * primary external storage, using StorageUtils and the priority-storage setting.
 */
package com.miui.backup;

import android.content.Context;
import android.util.Pair;

import com.miui.backup.service.PriorityStorageBroadcastReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import miui.os.Build;
import miui.os.Environment;

public class Customization {
	
	/**
	 * backup file extension-name at local
	 */
	public static final String BACKUP_EXT = ".bak";
	public static final String TEMP_BAKFILE_NAME = ".tmp_bak_file";
	public static final String SDCARD_BACKUP_PAK_EXT = ".baksd_pak";
	public static final String SDCARD_BACKUP_ZIP_EXT = ".zip";
	public static final String BACKUP_SIZE_FILE_SUFFIX = ".size_";
	
	/**
	 * Ends with a separator, so names can be appended to it directly.
	 */
	public static final String SD_ROOT_PATH = Environment.getExternalStorageDirectory().toString() + File.separator; 
	public static final String APP_BASE = "backup";
	public static final String BACKUP_BASE = "AllBackup";
	public static final String BASE_PATH = "MIUI" + File.separator + APP_BASE + File.separator + BACKUP_BASE;
	/**
	 * For an external storage directory /sdcard this is /sdcard/MIUI/backup/AllBackup, the same
	 * folder as BACKUP_BASE_DIR.
	 */
	private static final String PRIMARY_STORAGE_PATH = 
            Environment.getExternalStorageDirectory().toString() + File.separator + BASE_PATH;
	/**
	 * The MIUI folder, this app's folder in it, and the backup folder (PRIMARY_STORAGE_PATH) on the
	 * primary external storage; the no-media file keeps the media scanner out of the app folder.
	 */
	public static final File MIUI_BASE_DIR = new File(SD_ROOT_PATH, "MIUI");
	public static final File APP_BASE_DIR = new File(MIUI_BASE_DIR, APP_BASE);
	public static final File BACKUP_BASE_DIR = new File(APP_BASE_DIR, BACKUP_BASE);
	public static final File APP_NO_MEDIA_FILE = new File(APP_BASE_DIR, ".nomedia");
	public static final String TRANSFER_BASE = "Transfer";
	public static final String TRANSFER_PATH = "MIUI" + File.separator + APP_BASE + File.separator + TRANSFER_BASE;
	/**
	 * Read only through getTransTempBackupRootPath, which creates the folder on first use.
	 */
	private static String TRANS_TEMP_STORAGE_PATH = 
			Environment.getExternalStorageDirectory().toString() + File.separator + TRANSFER_PATH;
	
	/**
	 * backup file version for miui backup
	 */
	public static final int MIUI_BACKUP_VERSION = 2;
	
	/**
	 * backup descriptor file's name & dir
	 */
	public static final String BACKUP_DESCRIPT_DIR = "descript";
	public static final String BACKUP_DESCRIPT_FILE_NAME = "descript.xml";
	public static final String BACKUP_DESCRIPT_TEMP_FILE_NAME = ".descript_tmp.xml";
	
	/**
	 * backup item default map string
	 */
	public static final String BACKUP_ITEM_APP_PACKAGE = "appPackage";
	public static final String BACKUP_ITEM_APP_NAME = "appName";
	
	/**
	 * backup descriptor's default string for miui backup
	 */
	public static final String BACKUP_DESCRIPTOR_ROOT = "MIUI-backup";
	public static final String BACKUP_DESCRIPTOR_PACKAGES = "packages";
	public static final String BACKUP_DESCRIPTOR_DEVICE = "device";
	public static final String BACKUP_DESCRIPTOR_PACKAGE = "package";
	public static final String BACKUP_DESCRIPTOR_SIZE = "size";
	public static final String BACKUP_DESCRIPTOR_KEY = "key";
	public static final String BACKUP_DESCRIPTOR_BAKTYPE = "bakType";
	public static final String BACKUP_DESCRIPTOR_BAKFILE = "bakFile";
	public static final String BACKUP_DESCRIPTOR_PACKAGENAME = "packageName";
	public static final String BACKUP_DESCRIPTOR_DATE = "date";
	public static final String BACKUP_DESCRIPTOR_MIUIVERSION = "miuiVersion";
	public static final String BACKUP_DESCRIPTOR_BAKVERSION = "bakVersion";
	public static final String BACKUP_DESCRIPTOR_SDSIZE = "sdSize";
	public static final String BACKUP_DESCRIPTOR_PKGSIZE = "pkgSize";
	public static final String BACKUP_DESCRIPTOR_AUTOBACKUP = "autoBackup";
	public static final String BACKUP_DESCRIPTOR_FEATURE = "feature";
    public static final String BACKUP_DESCRIPTOR_XIAOMIACCOUNT = "xiaomiAccount";
	
	public static final String DATABASE_NAME = "backup_config.db";

	/* backup file types */
	public final static int BAKFILES_TYPE_NORMAL        = 1;
	public final static int BAKFILES_TYPE_ROUTER        = 2;
	public final static int BAKFILES_TYPE_TRANS         = 3;
	
    public static final String NORMAL_PATH = "normalPath";
	public static final String NORMAL_PREFIX = "/storage/sdcardSEC";

	public static final String PKG_BAKFILE_FILE = "files_for_backup";
	public static final String TRANS_FILES_END_TAG = "trans_files_for_backup_end";
	
	/**
	 * 30 × 1024 × 1024 = 31,457,280 bytes.
	 */
	public static final long TRANS_PAK_MAX_SIZE = 30 * 1024 * 1024;
	
	public static final String WECHAT_PKG_NAME = "com.tencent.mm";
	public static final String QQ_PKG_NAME = "com.tencent.mobileqq";
	/**
	 * The system launcher; of the launchers below, only its data goes into a backup.
	 */
	public static final String PRODUCT_HOME = "com.miui.home";
	/**
	 * Arrays.asList gives a fixed-size list; calling add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> MIUI_LAUNCHERS = Arrays.asList(
			"com.miui.home", "com.mi.android.globallauncher");

	/**
	 * The old engine's system data items: (item type, stored file name, data path). The type picks
	 * the backup command (BackupCmdFactory), the stored file name is the item's name in a backup and
	 * picks the restore command (RestoreCmdFactory). R.array.system_data_label runs parallel to it.
	 */
	public static final SystemData[] SYSTEM_DATA = new SystemData[] {
			new SystemData("ADDRESSBOOK", "addressbook.store", "/data/data/com.android.providers.contacts"),
			new SystemData("CALLLOG", "calllog.store", "/data/data/com.android.providers.contacts"),
			new SystemData("SMS", "sms.store", "/data/data/com.android.providers.telephony"),
			new SystemData("MMS", "mms.store", "/data/data/com.android.providers.telephony"),
			new SystemData("NOTE", "note.store", "/data/data/com.miui.notes"),
			new SystemData("ANTISPAM", "antispam.store", "/data/data/com.miui.antispam"),
			new SystemData("com.android.deskclock", "deskclock.store", "/data/data/com.android.deskclock"),
			new SystemData("SETTING", "setting.store", "/data/data/com.android.providers.settings"),
			new SystemData("WIFI", "wpa_supplicant.conf", "/data/misc/wifi/wpa_supplicant.conf"),
			new SystemData("ACCOUNT", "accounts.db", "/data/system/accounts.db"),
			new SystemData("com.miui.home", "com.miui.home", "/data/data/com.miui.home")};

	/**
	 * System apps that the old engine backs up as apps (apk and data). R.array.system_package_label
	 * runs parallel to it.
	 */
	public static final String[] SYSTEM_PACKAGE = new String[] {
			"com.android.browser", "com.miui.weather2", "com.miui.providers.weather",
			"com.android.camera", "com.miui.securitycenter"};

	/**
	 * Shared preferences that go with the settings item: (package, file name, path).
	 */
	public static final SystemData[] SYSTEM_APP_SETTINGS = new SystemData[] {
			new SystemData("com.android.settings", "com.android.settings_preferences.xml",
					"/data/data/com.android.settings/shared_prefs/com.android.settings_preferences.xml"),
			new SystemData("com.android.phone", "com.android.phone_preferences.xml",
					"/data/data/com.android.phone/shared_prefs/com.android.phone_preferences.xml"),
			new SystemData("com.android.mms", "com.android.mms_preferences.xml",
					"/data/data/com.android.mms/shared_prefs/com.android.mms_preferences.xml"),
			new SystemData("com.android.contacts", "com.android.contacts_preferences.xml",
					"/data/data/com.android.contacts/shared_prefs/com.android.contacts_preferences.xml")};

	/**
	 * Files of the system partition that go with the settings item (restored as the system user).
	 * packages.xml only gives back which apps were enabled.
	 */
	public static final SystemData[] DATA_SYSTEM_PARTITION = new SystemData[] {
			new SystemData("android", "packages.xml", "/data/system/packages.xml")};

	/**
	 * The email app's databases, backed up with the accounts item.
	 */
	public static final SystemData[] EMAIL_DATABASE_DATA = new SystemData[] {
			new SystemData("com.android.email", "EmailProvider.db",
					"/data/data/com.android.email/databases/EmailProvider.db"),
			new SystemData("com.android.email", "EmailProviderBody.db",
					"/data/data/com.android.email/databases/EmailProviderBody.db")};

	/**
	 * The launcher's widget bindings, backed up with the launcher item.
	 */
	public static final String LAUNCHER_WIDGET_PATH = "/data/system/appwidgets.xml";

	/**
	 * Cloud sync items: synced per account, and per SIM number. The resource type is the cloud
	 * resource type minus 1 (0 contacts, 1 call log, 2 SMS, 4 notes). R.array.cloud_account_data and
	 * R.array.cloud_sim_data run parallel to them.
	 */
	public static final SystemData[] CLOUD_ACCOUNT_DATA = new SystemData[] {
			new SystemData("ADDRESSBOOK", "addressbook.store", "/data/data/com.android.providers.contacts", 0),
			new SystemData("NOTE", "note.store", "/data/data/com.miui.notes", 4)};
	/**
	 * Call log and SMS are synced per SIM number; contacts and notes in CLOUD_ACCOUNT_DATA are
	 * synced per account.
	 */
	public static final SystemData[] CLOUD_SIM_DATA = new SystemData[] {
			new SystemData("CALLLOG", "calllog.store", "/data/data/com.android.providers.contacts", 1),
			new SystemData("SMS", "sms.store", "/data/data/com.android.providers.telephony", 2)};

	/**
	 * Packages (with feature, -1 for the whole package) that are never backed up: this app itself.
	 */
	private static final List<Pair<String, Integer>> BLACK_LIST = Arrays.asList(
			new Pair<String, Integer>("com.miui.backup", -1));

	/**
	 * Apps whose apk is backed up without their data (feature 100).
	 */
	private static final List<String> SKIP_DATA_APPS = Arrays.asList(
			"com.android.vending", "com.google.android.gms");

	/**
	 * Apps that tablets do not offer for backup, and the ones that need a phone radio.
	 */
	private static final List<String> PAD_DISABLE_APPS = Arrays.asList("com.miui.fm");
	private static final List<String> RIL_DISABLE_APPS = Arrays.asList(
			"com.android.mms", "com.miui.antispam", "com.android.incallui", "com.android.stk");

	public final static String ACCOUNT_NAME = "ACCOUNT";
	public final static String EXEC_SH = "exec.sh";

    /**
     * Filled by the static block below through addSysFeature. Static initializers run in textual
     * order, so this list and sSysFeatures must be declared before that block; otherwise
     * addSysFeature would hit null.
     */
    public final static ArrayList<Pair<String, Integer>> SYSAPP_BRITEMS = new ArrayList<Pair<String, Integer>>();
    /**
     * Every call in the static block passes type 1, so that block leaves this list empty.
     */
    public final static ArrayList<Pair<String, Integer>> ACCOUNT_BRITEMS = new ArrayList<Pair<String, Integer>>();
	
	/**
	 * Feature numbers count within one package. The value 1 means call log for contacts, SMS for
	 * mms and the main settings for settings; sSysFeatures keys features by package, so these uses
	 * do not collide.
	 */
	public final static int FEATURE_CALLLOG  = 1;
	public final static int FEATURE_CONTACT  = 2;
	public final static int FEATURE_ACCOUNT  = 3;
	public final static int FEATURE_SMS      = 1;
	public final static int FEATURE_MMS      = 2;
	public final static int FEATURE_SETTING  = 1;
	public final static int FEATURE_WLAN     = 2;

	/**
	 * Maps a package to its features, and each feature (-1 for the whole package) to a (title
	 * resource, summary resource) pair.
	 */
	private final static Hashtable<String, Hashtable<Integer, Pair<Integer, Integer>>> sSysFeatures = 
		new Hashtable<String, Hashtable<Integer, Pair<Integer, Integer>>>();

	static {
        // The order of these calls is the order of SYSAPP_BRITEMS: 17 entries, from the browser to
        // email, with contacts appearing twice (call log, then contacts). The -1 title means no
        // separate title is stored for that entry.
        addSysFeature("com.android.browser", -1, -1, R.string.data_item_desc, 1);
        addSysFeature("com.miui.securitycenter", -1, -1, R.string.data_item_desc, 1);
        addSysFeature("com.miui.weather2", -1, -1, R.string.data_item_desc, 1);
        addSysFeature("com.miui.providers.weather", -1, -1, R.string.data_item_desc, 1);
        addSysFeature("com.android.camera", -1, -1, R.string.camera_summary, 1);
        addSysFeature("com.android.contacts", FEATURE_CALLLOG, R.string.feature_title_call_log, R.string.data_item_desc, 1);
        addSysFeature("com.android.mms", FEATURE_SMS, -1, R.string.data_item_desc, 1);
        addSysFeature("com.android.mms", FEATURE_MMS, R.string.feature_title_mms, R.string.data_item_desc, 1);
        addSysFeature("com.android.settings", FEATURE_SETTING, -1, R.string.settings_summary, 1);
        addSysFeature("com.android.settings", FEATURE_WLAN, R.string.wifi_title, R.string.data_item_desc, 1);
        addSysFeature("com.miui.home", -1, -1, R.string.data_item_desc, 1);
        addSysFeature("com.android.deskclock", -1, -1, R.string.data_item_desc, 1);
        addSysFeature("com.miui.notes", -1, -1, R.string.data_item_desc, 1);
        addSysFeature("com.miui.antispam", -1, -1, R.string.data_item_desc, 1);
        addSysFeature("com.miui.fm", -1, -1, R.string.data_item_desc, 1);
        addSysFeature("com.android.contacts", FEATURE_CONTACT, -1, R.string.data_item_desc, 1);
        addSysFeature("com.android.email", -1, -1, R.string.data_item_desc, 1);
    }
	
	/**
	 * Maps a stored file name from an old-format backup to the package and feature it restores
	 * into. It also covers names missing from SYSTEM_DATA, such as fmradio.store and theme.dir.
	 */
	private static HashMap<String, Pair<String, Integer>> sV1PACKAGEINFO_MAP =
	        new HashMap<String, Pair<String, Integer>>();
    static {
        sV1PACKAGEINFO_MAP.put("deskclock.store", new Pair<String, Integer>("com.android.deskclock", -1));
        sV1PACKAGEINFO_MAP.put("addressbook.store", new Pair<String, Integer>("com.android.contacts", FEATURE_CONTACT));
        sV1PACKAGEINFO_MAP.put("calllog.store", new Pair<String, Integer>("com.android.contacts", FEATURE_CALLLOG));
        sV1PACKAGEINFO_MAP.put("sms.store", new Pair<String, Integer>("com.android.mms", FEATURE_SMS));
        sV1PACKAGEINFO_MAP.put("mms.store", new Pair<String, Integer>("com.android.mms", FEATURE_MMS));
        sV1PACKAGEINFO_MAP.put("note.store", new Pair<String, Integer>("com.miui.notes", -1));
        sV1PACKAGEINFO_MAP.put("setting.store", new Pair<String, Integer>("com.android.settings", FEATURE_SETTING));
        sV1PACKAGEINFO_MAP.put("wpa_supplicant.conf", new Pair<String, Integer>("com.android.settings", FEATURE_WLAN));
        sV1PACKAGEINFO_MAP.put("antispam.store", new Pair<String, Integer>("com.miui.antispam", -1));
        sV1PACKAGEINFO_MAP.put("fmradio.store", new Pair<String, Integer>("com.miui.fm", -1));
        sV1PACKAGEINFO_MAP.put("theme.dir", new Pair<String, Integer>("com.android.thememanager", -1));
        sV1PACKAGEINFO_MAP.put("accounts.db", new Pair<String, Integer>("com.android.settings", FEATURE_ACCOUNT));
    }
	
    /**
     * Worked out once at class initialization; it depends on Build.IS_TABLET at that moment.
     */
    public static final File EXEC_FILE = getExecFile();

    /**
     * get backup path
     * @param context
     * @return
     */
    public static String getCurrentBackupPath(Context context){
        String path;
        // The secondary storage is chosen only when all three hold: it is supported, the user gave
        // it priority, and it is mounted. Otherwise the primary path is used.
        if(StorageUtils.isSupportedSecondaryStorage() &&
                PriorityStorageBroadcastReceiver.isPriorityStorage(context)&&
                StorageUtils.isSecondaryStorageMounted(context)){
            path = getBackupSecondaryStoragePath(context);
        }else {
            path = PRIMARY_STORAGE_PATH;
        }

        return path;
    }

    /**
     * acquire user sorted path list for backup restore
     * @param context
     * @return
     */
    public static ArrayList<String> getBackupPathList(Context context){
        ArrayList<String> pathList = new ArrayList<String>();
        // A mounted secondary storage is listed first, so with both storages present the list is
        // [secondary/MIUI/backup/AllBackup, primary path]. Without it, the list holds only the
        // primary path.
        if(StorageUtils.isSupportedSecondaryStorage()&&
                StorageUtils.isSecondaryStorageMounted(context)){
            //all sd card would be acquirement
            pathList.add(getBackupSecondaryStoragePath(context));
            pathList.add(PRIMARY_STORAGE_PATH);
        }else {
            pathList.add(PRIMARY_STORAGE_PATH);
        }
        return pathList;
    }

    private static String getBackupSecondaryStoragePath(Context context){
       return StorageUtils.getSecondaryStoragePath(context) + File.separator + BASE_PATH;
    }

    public static String getSmbBackupRootPath(Context context) {
    	// For an SMB root /mnt/smb this gives /mnt/smb/MIUI/backup/AllBackup.
    	String base = (new File(SmbMountManager.getInstance(context).getSmbBackupRootPath(), BASE_PATH)).getPath();
    	return base;
    }
    
    public static String getTransTempBackupRootPath() {
    	File tempBackupRootFile = new File(TRANS_TEMP_STORAGE_PATH);
		// The folder is created on first call, including missing parents, before the path is
		// returned.
		if(!tempBackupRootFile.exists()) tempBackupRootFile.mkdirs();
    	return TRANS_TEMP_STORAGE_PATH;
    }
 
	/**
	 * A repeated package and feature pair replaces the stored titles but appends a second entry to
	 * the item list. Type 1 adds to SYSAPP_BRITEMS and type 3 to ACCOUNT_BRITEMS; any other type
	 * records the titles only.
	 */
	private static void addSysFeature(String packageName, int feature, int titleId, int summaryId, int type) {
		Hashtable<Integer, Pair<Integer, Integer>> fr = sSysFeatures.get(packageName);
		if(fr == null) {
			fr = new Hashtable<Integer, Pair<Integer, Integer>>();
			sSysFeatures.put(packageName, fr);
		}
		Pair<Integer, Integer> p = new Pair<Integer, Integer>(titleId, summaryId);
		fr.put(feature, p);
		Pair<String, Integer> fe = new Pair<String, Integer>(packageName, feature);
		
        switch(type){
        case 1:
            SYSAPP_BRITEMS.add(fe);
            break;
        case 3:
            ACCOUNT_BRITEMS.add(fe);
            break;
        }
	}
	
	public static int getFeatureDesc(String packageName, int feature) {
		Hashtable<Integer, Pair<Integer, Integer>> fr = sSysFeatures.get(packageName);
		int res = 0;
		// 0 is returned when the package or feature is unknown. A stored -1 comes back as -1, so
		// callers get 0 for "not listed" and -1 for "listed without this resource".
		if(fr != null && fr.get(feature) != null) {
			Integer r = (Integer) fr.get(feature).second;
			if(r != null) res = r.intValue();
		}
		return res;
	}
	
	public static int getFeatureName(String packageName, int feature) {
		Hashtable<Integer, Pair<Integer, Integer>> fr = sSysFeatures.get(packageName);
		int res = 0;
		// For example, ("com.android.mms", FEATURE_MMS) gives R.string.feature_title_mms,
		// ("com.android.mms", FEATURE_SMS) gives the stored -1, and an unknown feature gives 0.
		if(fr != null && fr.get(feature) != null) {
			Integer r = (Integer) fr.get(feature).first;
			if(r != null) res = r.intValue();
		}
		return res;
	}
	    
    public static String getV1RealPackageName(String name) {
        String pn = name;
        // An unknown name comes back unchanged. For example, "sms.store" gives "com.android.mms",
        // and "com.android.browser" is returned as it is.
        if(sV1PACKAGEINFO_MAP.containsKey(name)) {
            pn = sV1PACKAGEINFO_MAP.get(name).first;
        }
        return pn;
    }
    
    public static int getV1RealFeature(String name) {
        int feature = -1;
        // An unknown name gives -1, the whole-package feature. For example, "sms.store" gives
        // FEATURE_SMS (1).
        if(sV1PACKAGEINFO_MAP.containsKey(name)) {
            feature = sV1PACKAGEINFO_MAP.get(name).second;
        }
        return feature;
    }

    private static File getExecFile() {
        File ret;
        // On a tablet the script lives in the settings app's data folder; on other devices it
        // lives in this app's data folder.
        if(Build.IS_TABLET) {
            ret = new File("/data/data/com.android.settings", EXEC_SH);
        } else {
            ret = new File("/data/data/com.miui.backup", EXEC_SH);
        }
        return ret;
    }

    /**
     * A black-listed package is left out of every backup, for the given feature or (entry -1) for
     * all of its features.
     */
    public static boolean isInBlackList(String packageName, int feature) {
        for (Pair<String, Integer> p : BLACK_LIST) {
            // A package matches when its entry has -1 or the exact feature. For example,
            // ("com.miui.backup", 2) is black-listed because of its -1 entry.
            if (p.first.equals(packageName) && (p.second == -1 || p.second == feature)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPadDisableApp(String packageName) {
        return PAD_DISABLE_APPS.contains(packageName);
    }

    /**
     * These apps need a phone radio, so callers can hide them on devices without one.
     */
    public static boolean isRilDisableApp(String packageName) {
        return RIL_DISABLE_APPS.contains(packageName);
    }

    /**
     * Listed apps have their apk backed up without their data.
     */
    public static boolean isSkipDataApp(String packageName) {
        return SKIP_DATA_APPS.contains(packageName);
    }

}
