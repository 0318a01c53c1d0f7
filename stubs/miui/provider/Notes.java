// Stand-in for the platform's miui.provider.Notes: the tables of the notes app's provider and its helpers.
package miui.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class Notes {
    public static final String AUTHORITY = "notes";
    public static final Uri CONTENT_NOTE_URI = Uri.parse("content://" + AUTHORITY + "/note");
    public static final Uri CONTENT_DATA_URI = Uri.parse("content://" + AUTHORITY + "/data");
    /** The note table as seen by a sync adapter (changes are not marked for upload again). */
    public static final Uri CONTENT_NOTE_URI_FOR_SYNC_ADAPTER = CONTENT_NOTE_URI.buildUpon()
            .appendQueryParameter("caller_is_syncadapter", "true").build();

    public static class Utils {
        /** Broadcast sent to the notes app when a note's alert time comes; its data is the note's URI. */
        public static final String ACTION_NOTE_ALARM = AUTHORITY + ".intent.action.ALARM";
        /** Longest side of a thumbnail, in pixels. */
        private static final int THUMBNAIL_SIZE = 480;

        /** Decodes the image file at PATH scaled down so its longest side is at most THUMBNAIL_SIZE; null if unreadable. */
        public static Bitmap createThumbnail(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMBNAIL_SIZE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return null;
            }
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest <= THUMBNAIL_SIZE) {
                return bitmap;
            }
            float scale = (float) THUMBNAIL_SIZE / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        }

        /** Sets an alarm to the notes app for every note whose alert time is still to come. */
        public static void updateAllAlarms(Context context) {
            ProviderInfo provider = context.getPackageManager().resolveContentProvider(AUTHORITY, 0);
            if (provider == null) {
                return;
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long now = System.currentTimeMillis();
            Cursor cursor = context.getContentResolver().query(CONTENT_NOTE_URI,
                    new String[] {"_id", "alert_date"}, "type = 0 AND alert_date > ?",
                    new String[] {String.valueOf(now)}, null);
            if (cursor == null) {
                return;
            }
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    Intent intent = new Intent(ACTION_NOTE_ALARM, ContentUris.withAppendedId(CONTENT_NOTE_URI, id));
                    intent.setPackage(provider.packageName);
                    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cursor.getLong(1), pending);
                }
            } finally {
                cursor.close();
            }
        }
    }
}
