/*
 * Every record method just formats the event name and its parameters into one debug log line
 * through LogUtils. recordBackupSelectType first builds a comma-separated list of selected
 * categories and then records it as a single parameter.
 */
package com.miui.backup.utils;

import com.miui.backup.bean.GroupInfo;

import java.util.List;
import java.util.Map;

/**
 * Usage statistics of the newer screens. No statistics service is reached; each event is
 * written to the log with its parameters.
 */
public class MiStatUtils {
    private static final String TAG = "MiStatUtils";

    private MiStatUtils() {
    }

    public static void recordCountEvent(String event) {
        LogUtils.d(TAG, "event: " + event);
    }

    public static void recordParamsEvent(String event, String key, String value) {
        LogUtils.d(TAG, "event: " + event + ", " + key + "=" + value);
    }

    public static void recordParamsEventLong(String event, String key, long value) {
        LogUtils.d(TAG, "event: " + event + ", " + key + "=" + value);
    }

    public static void recordParamsEventList(String event, Map<String, String> params) {
        LogUtils.d(TAG, "event: " + event + ", " + params);
    }

    /**
     * Records the categories of the groups that have something selected.
     */
    public static void recordBackupSelectType(String event, List<GroupInfo> groupInfos) {
        // With groups whose categories are c1, c2 and c3, where only c1 and c3 are selected, this
        // gives "c1,c3".
        StringBuilder types = new StringBuilder();
        if (groupInfos != null) {
            for (GroupInfo groupInfo : groupInfos) {
                if (groupInfo.isSelectState()) {
                    if (types.length() > 0) {
                        types.append(',');
                    }
                    types.append(groupInfo.category);
                }
            }
        }
        // Recorded even when nothing is selected or the list is null; the value is then an empty
        // string.
        recordParamsEvent(event, "select_type", types.toString());
    }
}
