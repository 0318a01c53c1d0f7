/*
 * Finds a file's media kind from the extension after its last dot, using a table filled once in
 * the static initialiser. Each kind has a numeric code, and the codes of one medium form a
 * contiguous block: audio 1 to 7, video 21 to 27 and image 31 to 36. That makes each is...FileType
 * check a plain range test on the code carried in MediaFileType.
 */
package rensafen.typedef.xmpp;

import java.util.HashMap;
import java.util.Locale;

/**
 * Media type of a file, told from its file name extension.
 */
public class MediaFile {
    public static final int FILE_TYPE_MP3 = 1;
    public static final int FILE_TYPE_M4A = 2;
    public static final int FILE_TYPE_WAV = 3;
    public static final int FILE_TYPE_AMR = 4;
    public static final int FILE_TYPE_AAC = 5;
    public static final int FILE_TYPE_OGG = 6;
    public static final int FILE_TYPE_FLAC = 7;
    /**
     * The FIRST and LAST bounds must span the block. A new audio code 8 needs LAST_AUDIO_FILE_TYPE
     * moved to it, or isAudioFileType rejects that code.
     */
    private static final int FIRST_AUDIO_FILE_TYPE = FILE_TYPE_MP3;
    private static final int LAST_AUDIO_FILE_TYPE = FILE_TYPE_FLAC;

    public static final int FILE_TYPE_MP4 = 21;
    public static final int FILE_TYPE_M4V = 22;
    public static final int FILE_TYPE_3GPP = 23;
    public static final int FILE_TYPE_MKV = 24;
    public static final int FILE_TYPE_AVI = 25;
    public static final int FILE_TYPE_WEBM = 26;
    public static final int FILE_TYPE_MOV = 27;
    private static final int FIRST_VIDEO_FILE_TYPE = FILE_TYPE_MP4;
    private static final int LAST_VIDEO_FILE_TYPE = FILE_TYPE_MOV;

    public static final int FILE_TYPE_JPEG = 31;
    public static final int FILE_TYPE_GIF = 32;
    public static final int FILE_TYPE_PNG = 33;
    public static final int FILE_TYPE_BMP = 34;
    public static final int FILE_TYPE_WEBP = 35;
    public static final int FILE_TYPE_HEIC = 36;
    private static final int FIRST_IMAGE_FILE_TYPE = FILE_TYPE_JPEG;
    private static final int LAST_IMAGE_FILE_TYPE = FILE_TYPE_HEIC;

    /**
     * An immutable pair of a numeric code and a MIME type for one extension. Different extensions
     * may carry the same code, as 3GP and 3GPP do.
     */
    public static class MediaFileType {
        public final int fileType;
        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    /**
     * Keys are upper-case extensions without the dot. The map is written only during class
     * initialisation.
     */
    private static final HashMap<String, MediaFileType> sFileTypeMap = new HashMap<>();

    /**
     * Adding an extension that is already present replaces the earlier entry.
     */
    private static void addFileType(String extension, int fileType, String mimeType) {
        sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
    }

    static {
        addFileType("MP3", FILE_TYPE_MP3, "audio/mpeg");
        addFileType("M4A", FILE_TYPE_M4A, "audio/mp4");
        addFileType("WAV", FILE_TYPE_WAV, "audio/x-wav");
        addFileType("AMR", FILE_TYPE_AMR, "audio/amr");
        addFileType("AAC", FILE_TYPE_AAC, "audio/aac");
        addFileType("OGG", FILE_TYPE_OGG, "audio/ogg");
        addFileType("FLAC", FILE_TYPE_FLAC, "audio/flac");
        addFileType("MP4", FILE_TYPE_MP4, "video/mp4");
        addFileType("M4V", FILE_TYPE_M4V, "video/mp4");
        addFileType("3GP", FILE_TYPE_3GPP, "video/3gpp");
        addFileType("3GPP", FILE_TYPE_3GPP, "video/3gpp");
        addFileType("MKV", FILE_TYPE_MKV, "video/x-matroska");
        addFileType("AVI", FILE_TYPE_AVI, "video/avi");
        addFileType("WEBM", FILE_TYPE_WEBM, "video/webm");
        addFileType("MOV", FILE_TYPE_MOV, "video/quicktime");
        // JPG and JPEG share one code, so the code and not the extension text decides the kind.
        addFileType("JPG", FILE_TYPE_JPEG, "image/jpeg");
        addFileType("JPEG", FILE_TYPE_JPEG, "image/jpeg");
        addFileType("GIF", FILE_TYPE_GIF, "image/gif");
        addFileType("PNG", FILE_TYPE_PNG, "image/png");
        addFileType("BMP", FILE_TYPE_BMP, "image/x-ms-bmp");
        addFileType("WEBP", FILE_TYPE_WEBP, "image/webp");
        addFileType("HEIC", FILE_TYPE_HEIC, "image/heic");
    }

    /**
     * Returns null for a path without a known extension.
     */
    public static MediaFileType getFileType(String path) {
        // Dots in directory names count as well: "a.dir/file" takes "dir/file" as its extension
        // and finds nothing.
        int lastDot = path.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        }
        // Upper-casing with Locale.ROOT makes "photo.jpg" and "photo.JPG" both hit JPG, whatever
        // the device locale.
        return sFileTypeMap.get(path.substring(lastDot + 1).toUpperCase(Locale.ROOT));
    }

    public static boolean isAudioFileType(int fileType) {
        // Both ends are inclusive, so 1 and 7 are audio and 21 is not.
        return fileType >= FIRST_AUDIO_FILE_TYPE && fileType <= LAST_AUDIO_FILE_TYPE;
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType >= FIRST_VIDEO_FILE_TYPE && fileType <= LAST_VIDEO_FILE_TYPE;
    }

    public static boolean isImageFileType(int fileType) {
        return fileType >= FIRST_IMAGE_FILE_TYPE && fileType <= LAST_IMAGE_FILE_TYPE;
    }
}
