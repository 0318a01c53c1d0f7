/*
 * Turns a numeric state code, as stored in StateInfo.mState, into a readable name for logs and for
 * StateHolder.dump.
 */
package com.miui.backup.cloud;

public class State {

    /**
     * Codes fall into groups: -1 and 0 are general, 20 to 25 cover backup, 40 to 46 cover restore
     * and 61 to 63 cover removal. Any other value, such as 30 or 60, gives null, which string
     * concatenation prints as "null".
     */
    public static String codeStr(int code) {
        String str = null;

        switch (code) {
            case -1:
                str = "UNKNOW";
                break;
            case 0:
                str = "IDLE";
                break;

            case 20:
                str = "BACKUP_PENDING";
                break;
            case 21:
                str = "BACKUP_START";
                break;
            case 22:
                str = "BACKUP_PREPARE_FILES";
                break;
            case 23:
                str = "BACKUP_PUSH";
                break;
            case 24:
                str = "BACKUP_FINISHED";
                break;
            case 25:
                str = "BACKUP_ERROR";
                break;

            case 40:
                str = "RESTORE_PENDING";
                break;
            case 41:
                str = "RESTORE_START";
                break;
            case 42:
                str = "RESTORE_PULL";
                break;
            case 43:
                str = "RESTORE_APK";
                break;
            case 44:
                str = "RESTORE_DATA";
                break;
            case 45:
                str = "RESTORE_FINISHED";
                break;
            case 46:
                str = "RESTORE_ERROR";
                break;
            case 61:
                str = "REMOVE_START";
                break;
            case 62:
                str = "REMOVE_FINISHED";
                break;
            case 63:
                str = "REMOVE_ERROR";
                break;
            default:
                break;
        }

        return str;
    }
}
