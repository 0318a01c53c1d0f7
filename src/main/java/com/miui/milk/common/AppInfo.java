/*
 * Mutable record describing one app or data item in backup lists, with type set to -1 until
 * assigned.
 */
package com.miui.milk.common;

public class AppInfo {
    public boolean checked;
    public String dataDir;
    public String display;
    public boolean disabled;
    public boolean error;
    public boolean hasEncrypt;
    public int id;
    public String miuiVersion;
    public String name;
    public String packageName;
    public String packagePath;
    public String summary;
    public int type;
    public String xiaomiAccount;

    public AppInfo() {
        type = -1;
    }
}
