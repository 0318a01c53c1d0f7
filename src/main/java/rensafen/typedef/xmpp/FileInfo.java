/*
 * Carries the fields of one offered file through plain getters and setters. The type is either set
 * explicitly from its wire string or, while never set, worked out on every call from the name's
 * extension through MediaFile's table lookup and range checks.
 */
package rensafen.typedef.xmpp;

/**
 * One file offered by a sender: its name, size, where the receiver fetches it and its preview,
 * and the path reported to the receiver. The type, when not set from the wire, follows the name.
 */
public class FileInfo {
    public enum Type {
        UNKNOWN("unknown"),
        PHOTO("photo"),
        VIDEO("video"),
        MUSIC("music");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * The match is exact and case-sensitive, so null and "Photo" both give UNKNOWN.
         */
        public static Type retrieveType(String value) {
            for (Type t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    private String name;
    private Type type;
    private long size;
    private String uri;
    private String preview;
    private String filePath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        // After setType has run, even with an unknown string, its explicit result wins over the
        // name, because retrieveType never returns null.
        if (type != null) {
            return type;
        }
        // For example, "clip.MOV" finds FILE_TYPE_MOV, which is 27 and inside the video range 21
        // to 27, so the type is VIDEO. A name without a known extension gives UNKNOWN.
        MediaFile.MediaFileType t = (name == null) ? null : MediaFile.getFileType(name);
        if (t == null) {
            return Type.UNKNOWN;
        } else if (MediaFile.isImageFileType(t.fileType)) {
            return Type.PHOTO;
        } else if (MediaFile.isVideoFileType(t.fileType)) {
            return Type.VIDEO;
        } else if (MediaFile.isAudioFileType(t.fileType)) {
            return Type.MUSIC;
        }
        return Type.UNKNOWN;
    }

    public void setType(String type) {
        this.type = Type.retrieveType(type);
    }

    public boolean isPhoto() {
        // This goes through getType, so a photo type worked out from the name counts too.
        return getType() == Type.PHOTO;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
