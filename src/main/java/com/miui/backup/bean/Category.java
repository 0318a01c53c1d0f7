/*
 * Defines the grouping of backup items: integer category constants, the mapping between BRItem
 * type codes and categories, and the string and icon resources shown for each group.
 * getCategoryType maps a BRItem to its category and backs isTheSameCategory, while getBRItemTypes
 * goes the other way. The two directions are not exact inverses, because the audio, video and doc
 * types all fold back into the combined category.
 */
package com.miui.backup.bean;

import android.content.Context;

import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRManager;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.LogUtils;

import java.util.ArrayList;

import miui.os.Build;

public class Category {
    /**
     * Holds one of the CATEGORY_ constants; public and mutable.
     */
    public int category;

    public Category(int category) {
        this.category = category;
    }

    public boolean isApp() {
        return isApp(this.category);
    }

    // Maps this category to the BRItem type codes it contains
    public ArrayList<Integer> getBRItemTypes() {
        ArrayList<Integer> types = new ArrayList<>();
        switch (this.category) {
            case CATEGORY_ACCOUNT:
                types.add(3);
                break;
            case CATEGORY_AUDIO:
                types.add(6);
                break;
            // The combined category expands to all three media types, while getCategoryType maps
            // each of 6, 7 and 8 back to CATEGORY_AUDIO_VIDEO_DOC, not to the single-media
            // categories.
            case CATEGORY_AUDIO_VIDEO_DOC:
                types.add(6);
                types.add(7);
                types.add(8);
                break;
            case CATEGORY_DOC:
                types.add(8);
                break;
            case CATEGORY_FILES:
                types.add(4);
                break;
            case CATEGORY_IMAGE:
                types.add(5);
                break;
            case CATEGORY_MMS_CONTACTS:
                types.add(9);
                break;
            case CATEGORY_SYSTEM_APP:
                types.add(1);
                break;
            // Four app categories share type 2, so CATEGORY_USER_APP_APK and CATEGORY_USER_APP
            // both yield [2]; only getCategoryType splits type 2 by package.
            case CATEGORY_USER_APP:
            case CATEGORY_USER_APP_DATA:
            case CATEGORY_USER_APP_APK:
            case CATEGORY_WECHAT_QQ:
                types.add(2);
                break;
            case CATEGORY_VIDEO:
                types.add(7);
                break;
        }
        // Category values without a case, such as CATEGORY_MMS_CONTACTS' neighbours outside this
        // switch, yield an empty list.
        return types;
    }

    public boolean isTheSameCategory(BRItem brItem) {
        return isTheSameCategory(brItem, this.category);
    }

    public static boolean isTheSameCategory(BRItem brItem, int category) {
        return getCategoryType(brItem) == category;
    }

    /**
     * Type 2 is split by package: WeChat or QQ go to CATEGORY_WECHAT_QQ only when
     * BRManager.supportSkippingData() is true, otherwise to CATEGORY_USER_APP, so with skipping
     * unsupported a QQ item lands in the ordinary user-app group. It never returns
     * CATEGORY_USER_APP_APK, CATEGORY_USER_APP_DATA or the single audio, video and doc categories.
     */
    public static int getCategoryType(BRItem brItem) {
        switch (brItem.type) {
            case 1:
                return CATEGORY_SYSTEM_APP;
            case 2:
                if (BRManager.supportSkippingData() && (Customization.WECHAT_PKG_NAME.equals(brItem.packageName) || Customization.QQ_PKG_NAME.equals(brItem.packageName))) {
                    return CATEGORY_WECHAT_QQ;
                } else {
                    return CATEGORY_USER_APP;
                }
            case 5:
                return CATEGORY_IMAGE;
            case 4:
                return CATEGORY_FILES;
            case 3:
                return CATEGORY_ACCOUNT;
            case 8:
            case 6:
            case 7:
                return CATEGORY_AUDIO_VIDEO_DOC;
            case 9:
                return CATEGORY_MMS_CONTACTS;
        }
        // Unknown types are logged and placed in CATEGORY_FILES rather than rejected, so callers
        // always get a category value back.
        LogUtils.e("Category", "getCategoryType: unknown type");
        return CATEGORY_FILES;
    }

    /**
     * Returns a string resource id; only types 5 through 8 get a specific label, and every other
     * type gets new_britem_other.
     */
    public static int getItemString(BRItem brItem) {
        switch (brItem.type) {
            case 6:
                return R.string.new_britem_audio;
            case 7:
                return R.string.new_britem_video;
            case 8:
                return R.string.new_britem_doc;
            case 5:
                return R.string.new_britem_pic;
        }
        return R.string.new_britem_other;
    }

    public boolean isMmsContacts() {
        return isMmsContacts(this.category);
    }

    /**
     * Index 0 holds a string resource id and index 1 a drawable id. Categories without a case
     * (account, files and the single audio, video and doc ones) leave both entries 0.
     */
    public static int[] getGroupResArray(Context context, int category) {
        int[] res = new int[2];
        switch (category) {
            case Category.CATEGORY_IMAGE:
                res[0] = R.string.new_select_pic;
                res[1] = R.drawable.icon_group_pic;
                break;
            case Category.CATEGORY_SYSTEM_APP:
                res[0] = R.string.new_select_system;
                res[1] = R.drawable.icon_group_system;
                break;
            case Category.CATEGORY_AUDIO_VIDEO_DOC:
                res[0] = R.string.new_select_file;
                res[1] = R.drawable.icon_group_file;
                break;
            case Category.CATEGORY_WECHAT_QQ:
                res[0] = R.string.new_select_tencent;
                res[1] = R.drawable.icon_group_tencent;
                break;
            case Category.CATEGORY_USER_APP_APK:
                res[0] = R.string.new_select_third_apk;
                res[1] = R.drawable.icon_group_third;
                break;
            case Category.CATEGORY_USER_APP_DATA:
                res[0] = R.string.new_select_third_data;
                res[1] = R.drawable.icon_group_third;
                break;
            case Category.CATEGORY_USER_APP:
                res[0] = R.string.new_select_third;
                res[1] = R.drawable.icon_group_third;
                break;
            case Category.CATEGORY_MMS_CONTACTS:
                res[0] = R.string.new_select_message;
                res[1] = R.drawable.icon_group_message;
                // On a tablet with telephony disabled the label switches to
                // category_message_contacts; the icon stays the same.
                if (Build.IS_TABLET && AppUtils.isTelephonyDisabled()) {
                    res[0] = R.string.category_message_contacts;
                }
                break;
        }
        return res;
    }

    /**
     * Five app categories count as apps; TaskItem uses this to decide whether a title comes from
     * the feature name.
     */
    public static boolean isApp(int category) {
        return category == Category.CATEGORY_SYSTEM_APP || category == Category.CATEGORY_USER_APP || category == Category.CATEGORY_USER_APP_APK || category == Category.CATEGORY_USER_APP_DATA || category == Category.CATEGORY_WECHAT_QQ;
    }

    public static boolean isMmsContacts(int category) {
        return category == Category.CATEGORY_MMS_CONTACTS;
    }

    public static final int CATEGORY_COUNT = 12;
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
    public static final int CATEGORY_MMS_CONTACTS = 13;
}
