/*
 * Groups backup items into categories identified by int constants and translates between a
 * category and the numeric BRItem types it covers. getBRItemTypes maps a category to types, while
 * getCategoryType maps an item's type back to a category, and isTheSameCategory compares through
 * that reverse mapping. The two directions are not symmetric, so a category can list types whose
 * items never map back to it.
 */
package com.miui.backup.data;

import com.miui.backup.Customization;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRManager;

import java.util.ArrayList;

public class Category {
    public static final int CATEGORY_IMAGE = 0;
    public static final int CATEGORY_SYSTEM_APP = 1;
    public static final int CATEGORY_WECHAT_QQ = 2;
    public static final int CATEGORY_AUDIO_VIDEO_DOC = 3;
    public static final int CATEGORY_USER_APP_APK = 4;
    public static final int CATEGORY_USER_APP_DATA = 5;
    public static final int CATEGORY_USER_APP = 6;
    public static final int CATEGORY_ACCOUNT = 7;
    public static final int CATEGORY_FILES = 8;
    public static final int CATEGORY_AUDIO = 9;
    public static final int CATEGORY_VIDEO = 10;
    public static final int CATEGORY_DOC = 11;
    public static final int CATEGORY_COUNT = 12;
    public static final int CATEGORY_MMS_CONTACTS = 13;

    public int category;

    public Category(int category) {
        this.category = category;
    }

    /**
     * True for the system app, user app, user app data, user app APK and CATEGORY_WECHAT_QQ
     * categories, and false for everything else.
     */
    public boolean isApp() {
        switch (this.category) {
            case CATEGORY_SYSTEM_APP:
            case CATEGORY_USER_APP:
            case CATEGORY_USER_APP_DATA:
            case CATEGORY_USER_APP_APK:
            case CATEGORY_WECHAT_QQ:
                return true;
            default:
                return false;
        }
    }

    // Maps this category to the BRItem type values it covers
    public ArrayList<Integer> getBRItemTypes() {
        // CATEGORY_COUNT, CATEGORY_MMS_CONTACTS and any unlisted value yield an empty list, and
        // all four app-like user categories share type 2.
        ArrayList<Integer> list = new ArrayList<>();
        switch (category) {
            case CATEGORY_IMAGE:
                list.add(5);
                break;
            case CATEGORY_SYSTEM_APP:
                list.add(1);
                break;
            case CATEGORY_AUDIO_VIDEO_DOC:
                list.add(6);
                list.add(7);
                list.add(8);
                break;
            case CATEGORY_ACCOUNT:
                list.add(3);
                break;
            case CATEGORY_FILES:
                list.add(4);
                break;
            case CATEGORY_USER_APP_APK:
            case CATEGORY_USER_APP_DATA:
            case CATEGORY_USER_APP:
            case CATEGORY_WECHAT_QQ:
                list.add(2);
                break;
            case CATEGORY_AUDIO:
                list.add(6);
                break;
            case CATEGORY_VIDEO:
                list.add(7);
                break;
            case CATEGORY_DOC:
                list.add(8);
                break;
        }
        return list;
    }

    public boolean isTheSameCategory(BRItem item) {
        return isTheSameCategory(item, category);
    }

    /**
     * getCategoryType never returns CATEGORY_USER_APP_APK, CATEGORY_USER_APP_DATA, CATEGORY_AUDIO,
     * CATEGORY_VIDEO or CATEGORY_DOC, so checks against those are always false. For example, an
     * item of type 7 maps to CATEGORY_AUDIO_VIDEO_DOC, not CATEGORY_VIDEO.
     */
    public static boolean isTheSameCategory(BRItem item, int category) {
        int categoryType = getCategoryType(item);
        return categoryType == category;
    }
    public static int getCategoryType(BRItem item) {
        switch (item.type) {
            case 1:
                return CATEGORY_SYSTEM_APP;
            case 2:
                // Type 2 is split by package name only when BRManager.supportSkippingData() is
                // true; otherwise those two packages stay in CATEGORY_USER_APP.
                if (BRManager.supportSkippingData() && (Customization.WECHAT_PKG_NAME.equals(item.packageName) || Customization.QQ_PKG_NAME.equals(item.packageName))) {
                    return CATEGORY_WECHAT_QQ;
                } else {
                    return CATEGORY_USER_APP;
                }
            case 3:
                return CATEGORY_ACCOUNT;
            case 4:
                return CATEGORY_FILES;
            case 5:
                return CATEGORY_IMAGE;
            case 6:
            case 7:
            case 8:
                return CATEGORY_AUDIO_VIDEO_DOC;
            case 9:
                return CATEGORY_MMS_CONTACTS;
            default:
                // Any type outside 1 to 9 throws, and the exception also reaches callers of both
                // isTheSameCategory methods.
                throw new IllegalArgumentException("unknown type: " + item.type);
        }
    }
}
