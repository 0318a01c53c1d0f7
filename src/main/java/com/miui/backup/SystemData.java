/*
 * Public mutable record tying a package name to a file name, a file path and a resource type; the
 * three-argument constructor sets the type to 0.
 */
package com.miui.backup;

public class SystemData {
    public String mPackageName = "";
    public String mFileName = "";
    public String mFilePath = "";
    public int mResourceType = 0;

    public SystemData(String pName, String fileName, String filePath, int resourceType) {
        this.mPackageName = pName;
        this.mFileName = fileName;
        this.mFilePath = filePath;
        this.mResourceType = resourceType;
    }

    public SystemData(String pName, String fileName, String filePath) {
        this(pName, fileName, filePath, 0);
    }
}
