// Stand-in for the platform's android.media.ExtraRingtoneManager: the default sounds of RingtoneManager plus the SMS sounds (types 8 and 16).
package android.media;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;

public class ExtraRingtoneManager {
    public static final int TYPE_SMS_DELIVERED = 8;
    public static final int TYPE_SMS_RECEIVED = 16;

    private static final String SETTING_SMS_DELIVERED = "sms_delivered_sound";
    private static final String SETTING_SMS_RECEIVED = "sms_received_sound";

    /** The sound currently set for TYPE, or null when none is set. */
    public static Uri getRingtoneUri(Context context, int type) {
        String setting = smsSetting(type);
        if (setting == null) {
            return RingtoneManager.getActualDefaultRingtoneUri(context, type);
        }
        String value = Settings.System.getString(context.getContentResolver(), setting);
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }

    /** Sets the sound for TYPE. */
    public static void setRingtoneUri(Context context, int type, Uri uri) {
        String setting = smsSetting(type);
        if (setting == null) {
            RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
        } else {
            Settings.System.putString(context.getContentResolver(), setting,
                    uri == null ? null : uri.toString());
        }
    }

    /** The factory sound file of TYPE, named by the build's ro.config.* property; null when the build names none. */
    public static Uri getDefaultRingtoneUri(int type) {
        String property;
        String dir;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                property = "ro.config.ringtone";
                dir = "ringtones";
                break;
            case RingtoneManager.TYPE_ALARM:
                property = "ro.config.alarm_alert";
                dir = "alarms";
                break;
            case TYPE_SMS_DELIVERED:
                property = "ro.config.sms_delivered_sound";
                dir = "notifications";
                break;
            case TYPE_SMS_RECEIVED:
                property = "ro.config.sms_received_sound";
                dir = "notifications";
                break;
            default:
                property = "ro.config.notification_sound";
                dir = "notifications";
                break;
        }
        String name = SystemProperties.get(property);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return Uri.fromFile(new File("/system/media/audio/" + dir, name));
    }

    /** Makes the sound file at PATH known to the media store, so it can serve as a sound of TYPE. */
    public static void copyRingtone(String path, int type) {
        Context context = ActivityThread.currentApplication();
        if (context != null && new File(path).isFile()) {
            MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
        }
    }

    private static String smsSetting(int type) {
        if (type == TYPE_SMS_DELIVERED) {
            return SETTING_SMS_DELIVERED;
        }
        if (type == TYPE_SMS_RECEIVED) {
            return SETTING_SMS_RECEIVED;
        }
        return null;
    }
}
