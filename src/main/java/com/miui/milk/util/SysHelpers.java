/*
 * Static helpers with no shared state. They check connectivity through ConnectivityManager, turn a
 * numeric status code into a localized error message, build the list of cloud system-data items
 * with their saved checked state, and test whether a string array holds any non-empty value.
 */
package com.miui.milk.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.miui.backup.R;
import com.miui.milk.auto.AutoBackup;
import com.miui.milk.common.AppInfo;
import com.miui.milk.common.Constants;

import java.util.ArrayList;

public class SysHelpers {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, so the result is false rather
        // than an exception.
        return (netInfo != null && netInfo.isConnected());
    }

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // an unmetered, connected active network counts as wifi
        return activeNetwork != null && !connectivityManager.isActiveNetworkMetered() && activeNetwork.isConnected();
    }

    public static String getNetworkErrorString(Resources res, int statusCode) {
        String result;
        // Codes are compared in order and the first match wins; anything unmatched, including 0 or
        // negative values, falls through to the generic sc_others message. For example, 408 gives
        // sc_request_timeout and 404 gives sc_others.
        if (statusCode == Integer.parseInt("2101")) {
            result = res.getString(R.string.sc_network_unavailable);
        } else if (statusCode == Integer.parseInt("2102")) {
            result = res.getString(R.string.sc_unaccess_password_file);
        } else if (statusCode == 503) {
            result = res.getString(R.string.sc_service_unavailable);
        } else if (statusCode == 401) {
            result = res.getString(R.string.sc_unauthorized);
        } else if (statusCode == 408) {
            result = res.getString(R.string.sc_request_timeout);
        } else if (statusCode == 500) {
            result = res.getString(R.string.sc_internal_server_error);
        } else if (statusCode == 400) {
            result = res.getString(R.string.sc_bad_request);
        } else if (statusCode == 412) {
            result = res.getString(R.string.sc_precondition_failed);
        } else {
            result = res.getString(R.string.sc_others);
        }
        return result;
    }

    public static ArrayList<AppInfo> getCloudApp(Context context) {
        ArrayList<AppInfo> cloudItems = new ArrayList<AppInfo>();
        // The labels are indexed in parallel with Constants.SYSTEM_DATA, so the array must have at
        // least as many entries, or the loop throws ArrayIndexOutOfBoundsException.
        String[] names = context.getResources().getStringArray(R.array.cloud_data_label);
        for (int i = 0; i < Constants.SYSTEM_DATA.length; i++) {
            AppInfo appInfo = new AppInfo();
            appInfo.name = names[i];
            // Every item built here gets type 2, whatever its package.
            appInfo.type = 2;
            appInfo.packageName = Constants.SYSTEM_DATA[i];

            // The checked state comes from AutoBackup, keyed by the item's package name, so the
            // list reflects the current auto-backup selection.
            appInfo.checked = AutoBackup.isAppCheck(context, appInfo.packageName);

            cloudItems.add(appInfo);
        }
        return cloudItems;
    }

    /**
     * Returns true when every entry is null or empty, and also for a zero-length array; the loop
     * stops at the first non-empty entry, so {"", null, "a"} gives false. A null array throws
     * NullPointerException.
     */
    public static boolean isFieldEmpty(String[] fields) {
        boolean isEmpty = true;
        for (String field : fields) {
            if (!TextUtils.isEmpty(field)) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }
}
