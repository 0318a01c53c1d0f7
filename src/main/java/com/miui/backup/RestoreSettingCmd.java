/*
 * Restores system settings after the generic controller restore. File and property steps are
 * queued on a single ScriptStrategy: each system app's preference file, the system-partition data
 * files and persist.sys properties. They all run at one execute call. Some work happens at once
 * instead: packages.xml enable states go straight to the PackageManager, ringtones are copied and
 * set, and stream volumes and ringer mode are reapplied. After the script runs, the theme is
 * refreshed. When a stored ui_mode_scale exists, the font scale and UI mode are also written to
 * the persistent configuration.
 */
package com.miui.backup;

import android.app.ActivityManagerNative;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ExtraRingtoneManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.FileUtils;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import com.android.internal.util.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import miui.os.Environment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RestoreSettingCmd extends RestoreControllerCmd {
    
    public RestoreSettingCmd(AppInfo appInfo, File backupPath, Context context) {
        super(appInfo, backupPath, context);
    }

    /**
     * Copies one restored sound from mCacheDir into the "ringtone" folder under the MIUI external
     * storage directory and makes it the sound for the given type. A null or empty name, or a name
     * with no file in mCacheDir, leaves the current sound untouched. The cached file is made
     * readable with 0644 before it is copied.
     */
    private void applyRingtone(String ringtoneName, int type) {
        if ( !TextUtils.isEmpty(ringtoneName) ) {
            File ringtoneFile = new File(mCacheDir, ringtoneName);
            if ( ringtoneFile.exists() ) {
                FileUtils.setPermissions(ringtoneFile.getAbsolutePath(), 0644, -1, -1);
                File ringtoneDir = new File(Environment.getMIUIExternalStorageDirectory(), "ringtone");
                if ( !ringtoneDir.exists() ) {
                    ringtoneDir.mkdirs();
                }
                File dstFile = new File(ringtoneDir, ringtoneName);
                FileUtils.copyFile(ringtoneFile, dstFile);
                // Both ExtraRingtoneManager calls are given the copy under the ringtone folder,
                // not the file in mCacheDir.
                ExtraRingtoneManager.copyRingtone(dstFile.getAbsolutePath(), type);
                ExtraRingtoneManager.setRingtoneUri(mContext, type, Uri.fromFile(dstFile));
            }
        }
    }
    
    /**
     * Pushes the volume values held in Settings.System back into AudioManager so the live streams
     * match the restored settings, then does the same for the ringer mode. Where a key is absent,
     * the current value is the default, so that stream is set to what it already was.
     */
    private void resetVolumeAndSilentMode() {
        // VOLUME_NAME and STREAM_TYPES are parallel: entry i of one names the setting for entry i
        // of the other, so both must keep the same length and order.
        String[] VOLUME_NAME = new String[]{"volume_ring_speaker", "volume_alarm_speaker", 
                "volume_voice_earpiece", "volume_music_speaker", "volume_bluetooth_sco_earpiece"};
        int[] STREAM_TYPES = new int[]{ AudioManager.STREAM_RING, AudioManager.STREAM_ALARM, 
                AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_MUSIC, AudioManager.STREAM_BLUETOOTH_SCO };
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        for(int i= 0; i<STREAM_TYPES.length; i++) {
        	//对于没有备份的音量设置，获取之后再重新设置一次
            int volumeIndex = Settings.System.getInt(mContext.getContentResolver(), VOLUME_NAME[i], am.getStreamVolume(STREAM_TYPES[i]));
            // Flag 0 sets the volume with no extra AudioManager behaviour, such as showing UI.
            am.setStreamVolume(STREAM_TYPES[i] , volumeIndex, 0);
        }
        am.setRingerMode(Settings.System.getInt(mContext.getContentResolver(), Settings.System.MODE_RINGER, am.getRingerMode()));
    }

    /**
     * Files are read from mCacheDir when mBackupFile exists and from mBaseDir otherwise.
     * Ringtones, volumes and packages.xml enable states are applied before strategy.execute, so
     * they do not wait on the script. Failures while reading build.prop or updating the
     * configuration are swallowed, and the method always returns true.
     */
    @Override
    protected boolean postAction() {
        File backupPath = mBaseDir;
        if ( mBackupFile.exists() ) backupPath = mCacheDir;        
        ScriptStrategy strategy = new ScriptStrategy();
        // Each installed system app is force-stopped before its preference file is replaced,
        // unless it is this app itself. Its parent directory gets item 10, mode 771 and the app's
        // uid as owner and group. Apps that are not installed are skipped entirely.
        for ( SystemData data : Customization.SYSTEM_APP_SETTINGS ) {
            PackageInfo pi = BackupUtils.getPkgInfo(mContext, data.mPackageName);
            if ( pi != null ) {
                if ( !mContext.getPackageName().equals(data.mPackageName) ) forceStop(data.mPackageName);
                File dstFile = new File(data.mFilePath);
                addItemToScript(strategy, 10, dstFile.getParent(), null);
                changePermission(strategy, dstFile.getParent(), 771, pi.applicationInfo.uid, pi.applicationInfo.uid);
                prepareRestorePreferences(strategy, data.mPackageName, data.mFileName, data.mFilePath, backupPath);
            }  
        }
        for ( SystemData data : Customization.DATA_SYSTEM_PARTITION ) {
            // Each file is always read from backupPath by its bare file name, whatever directory
            // mFilePath names as its destination.
            File dstFile = new File( backupPath, data.mFileName);
            // packages.xml is never copied back; it is only parsed so that each listed package's
            // enabled state can be set through the PackageManager.
            if ( "packages.xml".equals(data.mFileName) ) {
                restorePackage(dstFile); 
                continue;
            } 
            prepareRestoreFile(strategy, 600, dstFile, data.mFilePath, 1000);
        }
        // Ringtones are restored only when settings_descript.xml is present. RingtoneDescript
        // reads from the same backupPath and yields five file names, any of which may be empty.
        File settingsDesFile = new File(backupPath, "settings_descript.xml");
        if ( settingsDesFile.exists() ) {
            RingtoneDescript ringtoneDescript = new RingtoneDescript();
            ringtoneDescript.readBackup(backupPath);
            applyRingtone(ringtoneDescript.mRingtone, RingtoneManager.TYPE_RINGTONE);
            applyRingtone(ringtoneDescript.mNotification, RingtoneManager.TYPE_NOTIFICATION);
            applyRingtone(ringtoneDescript.mAlarm, RingtoneManager.TYPE_ALARM);
            // The SMS delivered and received sounds are set with the type codes 8 and 16 as they
            // stand.
            applyRingtone(ringtoneDescript.mSmsDelivered, 8);
            applyRingtone(ringtoneDescript.mSmsReceived, 16);
        }
        resetVolumeAndSilentMode();
        //set build.prop
        File propFile = new File(backupPath, "build.prop");
        // The reader is closed in finally. A missing build.prop lands in the empty
        // FileNotFoundException handler, so no property items are queued and the restore goes on.
        BufferedReader buildReader = null;
        try {
            buildReader = new BufferedReader( new FileReader(propFile) );
            String line = null;
            while ( (line = buildReader.readLine()) != null  ) {
                // Only lines containing "persist.sys" are used, and the slicing expects the form
                // [key]: [value]. For "[persist.sys.a]: [1]" the colon is at 15, so the key is
                // chars 1 to 13, "persist.sys.a". The value starts three chars past the colon and
                // drops the last char, giving "1".
                if ( line.indexOf("persist.sys") > -1 ) {
                    int pos = line.indexOf(":");
                    // A line with no colon, or with the colon at position 0, is skipped.
                    if ( pos > 0 ) {
                        String key = line.substring(1, pos - 1);
                        String value = line.substring(pos + 3, line.length() - 1);
                        addItemToScript(strategy, 12, key, value);
                    }
                }
            }
        } catch ( FileNotFoundException e ) {
        } catch ( IOException e ) {
        } finally {
            if ( buildReader != null ) {
                try {
                    buildReader.close();
                } catch (IOException e) {
                }
            }
        }
        // Every queued step runs here in queue order: directory items, permissions, preference and
        // data files, and properties.
        strategy.execute();
        //update theme 
        try {
            // The theme update works on the current global configuration. updateTheme is called
            // with 8192L only when the extra configuration field exists, and updateConfiguration
            // applies the configuration either way. A RemoteException ends this block silently and
            // skips the font step.
            Configuration config = ActivityManagerNative.getDefault().getConfiguration();
            // The platform's extra configuration field, reached by reflection (absent on a stock framework).
            Object extraConfig = ReflectUtils.getFieldValue(Configuration.class, config, "extraConfig");
            if (extraConfig != null) {
                ReflectUtils.invokeMethod(extraConfig,
                        ReflectUtils.getMethod(extraConfig.getClass(), "updateTheme", long.class), 8192L);
            }
            ActivityManagerNative.getDefault().updateConfiguration(config);
            // -1 is the default when no ui_mode_scale is stored, and then the persistent
            // configuration is left alone.
            int uiModeScale = Settings.System.getInt(mContext.getContentResolver(), "ui_mode_scale", -1);
            if ( uiModeScale != -1 ) {
                SparseArray<Integer> orderMap = new SparseArray<Integer>();   
                orderMap.put(12, 0);   
                orderMap.put(1, 1);   
                orderMap.put(13, 2); 
                orderMap.put(14, 3);
                String[] menuArray = mContext.getResources().getStringArray(
                        mContext.getResources().getIdentifier("ui_mode_scale", "array", "android"));
                // The low four bits of the stored value pick the font-scale entry through
                // orderMap. For a stored value whose low nibble is 13, orderMap gives 2 and
                // fontScale becomes Float.parseFloat(menuArray[2]). The whole stored value is then
                // ORed into uiMode after uiMode's low four bits are cleared.
                int i = orderMap.get(uiModeScale & 0xf);
                config.fontScale = Float.parseFloat(menuArray[i]);
                config.uiMode = (config.uiMode & ~0xf) | uiModeScale;   
                ActivityManagerNative.getDefault().updatePersistentConfiguration(config);
            }
        } catch (RemoteException e) {
        }
        return true;
    }
    
    /**
     * Walks packages.xml with a pull parser. It skips to the first start tag, then hands each
     * package element below it to restorePackageState and skips every other element with its
     * subtree. A missing file does nothing, and a file with no start tag returns early. Parse or
     * read errors stop the walk silently, keeping whatever states were already applied; the stream
     * is closed in finally.
     */
    private void restorePackage(File packagesFile) {
        if ( packagesFile.exists() ) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(packagesFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(fis, null);
                int type;
                while ((type=parser.next()) != XmlPullParser.START_TAG
                        && type != XmlPullParser.END_DOCUMENT) {
                    ;
                }
                if (type != XmlPullParser.START_TAG) {
                    return;
                }
                int outerDepth = parser.getDepth();
                // The loop ends at the end of the document or at the root element's end tag, whose
                // depth equals outerDepth. End tags and text at deeper levels are passed over.
                while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
                        && (type != XmlPullParser.END_TAG
                        || parser.getDepth() > outerDepth)) {
                    if (type == XmlPullParser.END_TAG
                            || type == XmlPullParser.TEXT) {
                        continue;
                    }
                    String tagName = parser.getName();
                    if (tagName.equals("package")) {
                        restorePackageState(parser);
                    } else {
                        XmlUtils.skipCurrentTag(parser);
                    }
                }
            } catch (XmlPullParserException e) {
            } catch ( IOException e ) {
            } finally {
                if ( fis != null ) {
                    try {
                        fis.close();
                    } catch ( IOException e ) {
                    }
                }
            }
        }
    }
    
    /**
     * Reads the package name and its decimal flags attribute and sets two enabled settings from
     * them. One is set with Integer.MIN_VALUE and the flags masked to the top bit, the other with
     * 1073741824 and the flags masked to bit 30. A package lacking either attribute is left
     * unchanged. So is one whose flags are not a decimal int, because the NumberFormatException is
     * ignored.
     */
    private void restorePackageState(XmlPullParser parser) throws XmlPullParserException, IOException {
        try {
            String id = parser.getAttributeValue(null, "name");
            String systemStr = parser.getAttributeValue(null, "flags");
            if (!TextUtils.isEmpty(systemStr) && !TextUtils.isEmpty(id)) {
                int flag = Integer.parseInt(systemStr);
                mContext.getPackageManager().setApplicationEnabledSetting(id,
                        Integer.MIN_VALUE,
                        flag & 0x80000000);
               mContext.getPackageManager().setApplicationEnabledSetting(id,
                       1073741824,
                      flag & 0x40000000);
            }
        } catch (NumberFormatException ignore ) {
        }
    }
}
