/*
 * Holds the backup proxy permission name as a constant for code to reference.
 */
package com.miui.backup;

public final class Manifest {
    public static final class permission {
        public static final String BACKUP_PROXY = "miui.permission.BACKUP_PROXY";
    }
}
