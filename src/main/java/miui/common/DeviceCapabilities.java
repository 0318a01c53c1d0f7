/*
 * Packs seven boolean capability flags into one byte and reads them back, with bit 0 for account
 * visibility and bits 1 to 6 for the other features. toByte ORs the mask of each set flag into an
 * empty byte. parse only sets flags and never clears them, so parsing into an object that already
 * holds flags merges the two sets.
 */
package miui.common;

import android.util.Log;

public class DeviceCapabilities {

    private static final String TAG = DeviceCapabilities.class.getSimpleName();

    /**
     * Each mask is a distinct single bit, so flags never overlap; bit 7 is left unused, which
     * keeps every mask positive in a signed byte.
     */
    private static final byte CAPS_FILESTORE = 1 << 1;
    private static final byte CAPS_PHOTO = 1 << 2;
    private static final byte CAPS_MUSIC = 1 << 3;
    private static final byte CAPS_VIDEO = 1 << 4;
    private static final byte CAPS_MIRROR = 1 << 5;
    private static final byte CAPS_WIFI_5G = 1 << 6;
    private static final byte CAPS_ACCOUNT_VISIBLE_FOR_EVERY_ONE = 1 << 0;

    private boolean fileStore;
    private boolean photo;
    private boolean music;
    private boolean video;
    private boolean mirror;
    private boolean wifi_5g;
    private boolean visibleEveryOne;

    /**
     * Example: visibleEveryOne and photo set give 0x01 | 0x04 = 0x05; with no flag set the result
     * is 0.
     */
    public byte toByte() {
        byte capabilities = 0;
        if (visibleEveryOne) capabilities |= CAPS_ACCOUNT_VISIBLE_FOR_EVERY_ONE;
        if (fileStore) capabilities |= CAPS_FILESTORE;
        if (photo) capabilities |= CAPS_PHOTO;
        if (music) capabilities |= CAPS_MUSIC;
        if (video) capabilities |= CAPS_VIDEO;
        if (mirror) capabilities |= CAPS_MIRROR;
        if (wifi_5g) capabilities |= CAPS_WIFI_5G;
        return capabilities;
    }

    /**
     * Returns true only if some flag other than visibleEveryOne is set afterwards, so a byte of
     * 0x01 alone returns false; since flags are never cleared, a true result can come from flags
     * set before this call.
     */
    public boolean parse(byte caps) {
        // %x prints a negative byte in unsigned form, so 0x80 logs as 80.
        Log.d(TAG, String.format("parse: 0x%x", caps));
        if ((caps & CAPS_ACCOUNT_VISIBLE_FOR_EVERY_ONE) != 0) {
            visibleEveryOne = true;
            Log.d(TAG, "Caps: visibleEveryOne");
        }

        if ((caps & CAPS_FILESTORE) != 0) {
            fileStore = true;
            Log.d(TAG, "Caps: fileStore");
        }

        if ((caps & CAPS_PHOTO) != 0) {
            photo = true;
            Log.d(TAG, "Caps: photo");
        }

        if ((caps & CAPS_MUSIC) != 0) {
            music = true;
            Log.d(TAG, "Caps: music");
        }

        if ((caps & CAPS_VIDEO) != 0) {
            video = true;
            Log.d(TAG, "Caps: video");
        }

        if ((caps & CAPS_MIRROR) != 0) {
            mirror = true;
            Log.d(TAG, "Caps: mirror");
        }

        if ((caps & CAPS_WIFI_5G) != 0) {
            wifi_5g = true;
            Log.d(TAG, "Caps: 5g wifi");
        }

        if (fileStore || photo || music || video || mirror || wifi_5g) return true;
        return false;
    }

    public boolean isVisibleForEveryOne() {
        return visibleEveryOne;
    }

    public void setVisibleEveryOne(boolean visibleEveryOne) {
        this.visibleEveryOne = visibleEveryOne;
    }

    public boolean isFileStore() {
        return fileStore;
    }

    public void setFileStore(boolean fileStore) {
        this.fileStore = fileStore;
    }

    public boolean isSupportPhoto() {
        return photo;
    }

    public void setSupportPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isSupportMusic() {
        return music;
    }

    public void setSupportMusic(boolean music) {
        this.music = music;
    }

    public boolean isSupportVideo() {
        return video;
    }

    public void setSupportVideo(boolean video) {
        this.video = video;
    }

    public boolean isSupportMirror() {
        return mirror;
    }

    public void setSupportMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setSupportWifi5G(boolean wifi_5g) {
        this.wifi_5g = wifi_5g;
    }

    public boolean isSupportWifi5G() {
        return wifi_5g;
    }
}
