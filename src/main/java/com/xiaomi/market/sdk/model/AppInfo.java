/*
 * Holds the listing data for one app as public mutable fields with set defaults, plus sentinel
 * values and code constants. The constructor is private, so instances come only from getTemp,
 * which sets just the id, or from copy, which duplicates an existing instance. Callers then fill
 * the fields directly. hasExtra and isSystem work their answers out from the fields instead of
 * storing them.
 */
package com.xiaomi.market.sdk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppInfo {

    private static final String TAG = "MarketAppInfo";

    public enum AppStatus {
        STATUS_NORMAL,      // 可下载/更新
        STATUS_INSTALLED,   // 已安装
        STATUS_INSTALLING;  // 安装中

        /**
         * Maps each constant to a fixed literal instead of using the enum's name(), so the output
         * is whatever these literals spell.
         */
        public String toString() {
            return this == STATUS_NORMAL ? "STATUS_NORMAL" : (this == STATUS_INSTALLED
                    ? "STATUS_INSTAILLED" : (this == STATUS_INSTALLING ? "STATUS_INSTALLING" : "STATUS_NONE"));
        }
    }

    /**
     * Copies field by field into a new instance. Lists and maps such as hdIcons, category and
     * screenShot are assigned by reference, so the copy and the source share them and each sees
     * later changes. Fields not listed here, such as favorite, status, appType, comFrom,
     * dependencies and the category names, keep a new instance's defaults. A null argument throws
     * NullPointerException at the first read.
     */
    public static AppInfo copy(AppInfo appInfo) {
        AppInfo copyAppInfo = new AppInfo();
        copyAppInfo.appId = appInfo.appId;
        copyAppInfo.packageName = appInfo.packageName;
        copyAppInfo.displayName = appInfo.displayName;
        copyAppInfo.versionCode = appInfo.versionCode;
        copyAppInfo.versionName = appInfo.versionName;
        copyAppInfo.developer = appInfo.developer;
        copyAppInfo.icon = appInfo.icon;
        copyAppInfo.hdIcons = appInfo.hdIcons;
        copyAppInfo.rating = appInfo.rating;
        copyAppInfo.price = appInfo.price;
        copyAppInfo.size = appInfo.size;
        copyAppInfo.updateTime = appInfo.updateTime;
        copyAppInfo.signature = appInfo.signature;
        copyAppInfo.level1CategoryId = appInfo.level1CategoryId;
        copyAppInfo.description = appInfo.description;
        copyAppInfo.changeLog = appInfo.changeLog;
        copyAppInfo.developerId = appInfo.developerId;
        copyAppInfo.ratingCount = appInfo.ratingCount;
        copyAppInfo.web = appInfo.web;
        copyAppInfo.fitness = appInfo.fitness;
        copyAppInfo.appSource = appInfo.appSource;
        copyAppInfo.category = appInfo.category;
        copyAppInfo.keyword = appInfo.keyword;
        copyAppInfo.screenShot = appInfo.screenShot;
        copyAppInfo.permission = appInfo.permission;
        copyAppInfo.suitableType = appInfo.suitableType;
        copyAppInfo.updateSource = appInfo.updateSource;
        copyAppInfo.downloadTime = appInfo.downloadTime;

        copyAppInfo.videoId = appInfo.videoId;
        copyAppInfo.videoUrl = appInfo.videoUrl;
        copyAppInfo.videoUrlExpiresTime = appInfo.videoUrlExpiresTime;

        copyAppInfo.introWord = appInfo.introWord;

        return copyAppInfo;
    }
    private AppInfo () {
    }

    /**
     * These are sentinels for values that are not set. Several instance fields start at 0 instead,
     * so a new instance reports 0 for versionCode, size, ratingCount and fitness, not -1.
     */
    public static final int
            DEFAULT_VERSION_CODE = -1,
            DEFAULT_RATING_COUNT = -1,
            DEFAULT_CATEGORY_ID = -1,
            DEFAULT_SIZE = -1,
            DEFAULT_DIFF_SIZE = -1,
            DEFAULT_FITNESS = -1,
            DEFAULT_UPDATE_TIME = -1,
            DEFAULT_DOWNLOAD_TIME = -1,
            DEFAULT_SUTABLE_TYPE = -1;
    public static final double DEFAULT_RATING = -1.0;
    public static final long DEFAULT_EXPANSION_SIZE = -1;

    /**
     * suitableType starts at 0, which equals APP_SUITABLE_TYPE_PHONE, not DEFAULT_SUTABLE_TYPE.
     */
    public static final int APP_SUITABLE_TYPE_PHONE = 0,
            APP_SUITABLE_TYPE_PAD = 1,
            APP_SUITABLE_TYPE_PHONE_AND_PAD = 2;
    /**
     * 正常应用
     */
    public static final int FITNESS_OK = 0;
    /**
     * 不适合设备的应用
     */
    public static final int FITNESS_UNFIT = 1;

    public static final int APP_TYPE_NORMAL = 0;

    /**
     * MIUI 应用
     */
    public static final int APP_TYPE_MIUI_APP = 1;

    /**
     * MIUI  SDK
     */
    public static final int APP_TYPE_MIUI_SDK = 2;

    /**
     * MIUI Module
     */
    public static final int APP_TYPE_MIUI_MODULE = 3;

    /**
     * 应用ID
     */
    public String appId = "";

    /**
      应用包名 */
    public String packageName = "";

    /**
     * 展示名字
     */
    public String displayName = "";

    /**
     * 版本号
     */
    public int versionCode = 0;

    /**
     * 版本名称
     */
    public String versionName = "";

    /**
     * 开发者
     */
    public String developer = "";

    /**
     * 应用图标
     */
    public String icon = "";

    /**
     * 应用图标高清集合
     */
    public HashMap<String, String> hdIcons = new HashMap<String, String>();


    /**
     * app评分
     */
    public double rating = 0f;

    /**
     * 应用价格
     */
    public String price = "";

    /**
     * 应用大小
     */
    public int size = 0;

    /**
     * 更新时间
     */
    public long updateTime = 0;

    public String signature = "";

    /**
     * Starts at DEFAULT_CATEGORY_ID (-1) instead of 0. The two name fields below it start null,
     * while most strings here start empty.
     */
    public int level1CategoryId = DEFAULT_CATEGORY_ID;
    public String level1CategoryName;
    public String level2CategoryName;

    /**
     * 应用描述
     */
    public String description = "";

    /**
     * 更新日志
     */
    public String changeLog = "";

    /**
     * 开发者ID
     */
    public String developerId = "";

    /**
     * 被评分次数
     */
    public int ratingCount = 0;

    /**
     * 网站
     */
    public String web = "";

    /**
     * 应用可用状态: 0表示可用；1表示不可用
     */
    public int fitness = 0;

    /**
     * 一句话简介
     */
    public String introWord = "";


    public String appSource = "";

    /**
     * 分类
     */
    public ArrayList<String> category = new ArrayList<String>();

    /**
     * 关键字
     */
    public ArrayList<String> keyword = new ArrayList<String>();

    /**
     * 应用权限
     */
    public ArrayList<String> permission = new ArrayList<String>();

    /**
     * 是否收藏过
     */
    public int favorite = DEFAULT_FAVORITE;
    /**
     * These statics are not final. Reassigning DEFAULT_FAVORITE changes the value that later
     * instances get for favorite; instances already built keep theirs.
     */
    public static int FAVORITED = 1;
    public static int UNFAVORITED = 2;
    public static int DEFAULT_FAVORITE = 0;

    public String updateSource;

    public long favoriteTime = DEFAULT_FAVORITE_TIME;

    public static int DEFAULT_FAVORITE_TIME = -1;

    public String marketType = DEFAULT_MARKET_TYPE;
    public String marketName = DEFAULT_MARKET_NAME;

    /**
     * Not final either. marketType and marketName read these values when each instance is built.
     */
    public static String DEFAULT_MARKET_TYPE = "";
    public static String DEFAULT_MARKET_NAME = "";

    public int appType = APP_TYPE_NORMAL;      // 应用类型

    public int rebootFlag = 0;

    public ArrayList<String> dependencies = new ArrayList<String>();

    /**
     * downloadTime and the video fields start at 0 or null, even though DEFAULT_DOWNLOAD_TIME is
     * -1.
     */
    public long downloadTime;

    public long videoId;

    public String videoUrl;

    public long videoUrlExpiresTime;

    /**
     * 截图集合
     */
    public ArrayList<String> screenShot = new ArrayList<String>();

    /**
     * 第三方下载信息
     */
    public Map<String, String> comFrom = new HashMap<String, String>();

    public String thirdpartDownloadUrl = "";

    public String extraDescription = "";

    public AppStatus status = AppStatus.STATUS_NORMAL;

    public int diffSize = 0;

    public String source = "";

    public long expansionSize = 0;

    public int suitableType = 0;


    /**
     * True when any of description, screenshots, permissions or change log is non-empty.
     * description goes through TextUtils.isEmpty, which treats null as empty. changeLog.isEmpty()
     * is called on the field directly, so it would throw if changeLog were set to null.
     */
    public boolean hasExtra() {
        return !TextUtils.isEmpty(description) || !screenShot.isEmpty()
                || !permission.isEmpty() || !changeLog.isEmpty();
    }

    /**
     * Builds a placeholder that holds only the given id; every other field keeps its default. A
     * null id is stored as given, and isSystem would then throw.
     */
    public static AppInfo getTemp(String appId) {
        AppInfo info = new AppInfo();
        info.appId = appId;
        return info;
    }

    /**
     * Decides only by the "sys-" prefix of appId. The default empty id gives false.
     */
    public boolean isSystem() {
        return appId.startsWith("sys-");
    }

}
