/*
 * Declares the shared property keys for FileQueue, each pairing a string name with the Java type
 * its value must have. FileQueue passes these same static instances to seed, read and write its
 * PropertyList. PropertyDefinition equality is by name alone, so the name strings are what tell
 * the keys apart.
 */
package rensafen.typedef.receiver;

import rensafen.typedef.property.PropertyDefinition;

public class FileQueueDefinition {
    private static String FROM = "from";
    private static String DOWNLOADING_INDEX = "downloadingIndex";
    private static String DOWNLOAD_PREVIEW_PATH = "downloadPreviewPath";
    
    private static String TOTAL_SIZE = "totalSize";
    private static String TOTAL_FINISHED_SIZE = "totalFinishedSize";
    private static String CURRENT_FILE_SIZE = "currentFileSize";
    private static String CURRENT_FILE_FINISHED_SIZE = "currentFileFinishedSize";
    private static String SPEED = "speed";

    public static PropertyDefinition From = new PropertyDefinition(FROM, String.class);
    /**
     * Integer rather than Long, unlike the size and speed keys, so the index is stored and read as
     * an int.
     */
    public static PropertyDefinition DownloadingIndex = new PropertyDefinition(DOWNLOADING_INDEX, Integer.class);
    public static PropertyDefinition DownloadPreviewPath = new PropertyDefinition(DOWNLOAD_PREVIEW_PATH, String.class);
    public static PropertyDefinition TotalSize = new PropertyDefinition(TOTAL_SIZE, Long.class);
    public static PropertyDefinition TotalFinishedSize = new PropertyDefinition(TOTAL_FINISHED_SIZE, Long.class);
    public static PropertyDefinition CurrentFileSize = new PropertyDefinition(CURRENT_FILE_SIZE, Long.class);
    public static PropertyDefinition CurrentFileFinishedSize = new PropertyDefinition(CURRENT_FILE_FINISHED_SIZE, Long.class);
    public static PropertyDefinition Speed = new PropertyDefinition(SPEED, Long.class);
}
