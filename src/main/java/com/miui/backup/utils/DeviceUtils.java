/*
 * Answers device questions for the backup code: total memory, CPU core count, fold, flip and
 * tablet checks, landscape orientation, PC-mode and screenshot-directory features, and a display
 * name for the device. Many checks reach platform classes through reflection and fall back to
 * false, an empty string or DEVICEINFO_UNKNOWN when a class or method is missing or throws. init
 * must run before isEntryLevelDevice or isLiteButNotV1Stock is read, since it computes the cached
 * entry-level flag from the memory, core-count and device-level checks; until then that flag is
 * false.
 */
package com.miui.backup.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

import miuix.core.util.SystemProperties;

public class DeviceUtils {

    /**
     * Sentinel returned by the core-count helpers when no count could be read; the > 0 check in
     * isCPUCoresLessThan4 keeps it from counting as a small core count.
     */
    public static final int DEVICEINFO_UNKNOWN = -1;
    /**
     * Filled by supportPcMode while IS_SUPPORT_PC_MODE is initialized; stays null when the manager
     * class or its getInstance call is unavailable.
     */
    private static Object pcManagerInstance;
    private static final String GALLERY_SCREENSHOT_VERSION = "gallery_screenshots_version";
    /**
     * Passed as the int argument of the reflected hasFeature call, and reused as the version value
     * expected on non-international builds.
     */
    private static final Integer TYPE_INTEGER = 2;
    private static final Integer SCREENSHOTS_VERSION_ZERO = 0;
    private static final Integer SCREENSHOTS_VERSION_ONE = 1;
    private static final Integer SCREENSHOTS_VERSION_TWO = TYPE_INTEGER;

    /**
     * Computed once at class load; below SDK level R, && short-circuits and supportPcMode is never
     * called.
     */
    public static final boolean IS_SUPPORT_PC_MODE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && supportPcMode();
    /**内存4g阈值**/
    public static final long MEMORY_4G = 3758096384L;

public final static int VERSION_U = 34;

/**
 * getValidDeviceName returns names whose UTF-8 length is below this unchanged and truncates longer
 * ones.
 */
private/* *   最大字节数。*/static final int MODEL_MAX_LENGTH = 20;

/* * m80设备名。*/public static final String M80_DEVICE_NAME = "jinghu";

/**
 * Cached result of init, read by isEntryLevelDevice and isLiteButNotV1Stock.
 */
private static boolean mEntryLevelDevice = false;

private static final String TAG = "DeviceUtils";

private static final ArrayList<String> MIMO_CPU_PLATFORMS = new ArrayList<>();

public static void init(Context context) {
    // Any one of four conditions marks the device entry-level. The memory and core checks return
    // false on unknown readings, so a failed read alone never makes a device entry-level.
    mEntryLevelDevice =
            DeviceUtils.isMemoryLessThan4G(context) || DeviceUtils.isCPUCoresLessThan4()
                    || miuix.device.DeviceUtils.getDeviceLevel() == 0
                    || miuix.device.DeviceUtils.isLiteV1Stock();
    LogUtils.i(TAG, "mEntryLevelDevice = " + mEntryLevelDevice);
}

/**
 * The new directory layout is chosen only when the gallery_screenshots_version feature exists and
 * its integer equals 1 on international builds or 2 on others; for example, a non-international
 * build reporting 1 gets false. Any reflection failure, including a missing class, yields false.
 */
public static boolean isNeedUseNewDirPath() {
    boolean isUseNew;
    try {
        Class<?> featureParse = Class.forName("miui.util.FeatureParser");
        Method hasFeatureMethod =
                featureParse.getMethod("hasFeature", new Class<?>[]{String.class, int.class});
        Method getIntegerMethod =
                featureParse.getMethod("getInteger", new Class<?>[]{String.class, int.class});
        // hasFeature and getInteger are static, so invoke ignores the Class object passed as
        // receiver.
        boolean hasFeature = (boolean) hasFeatureMethod.invoke(featureParse,
                GALLERY_SCREENSHOT_VERSION, TYPE_INTEGER);
        if (miui.os.Build.IS_INTERNATIONAL_BUILD) {
            isUseNew = hasFeature && ((int) getIntegerMethod.invoke(featureParse,
                    GALLERY_SCREENSHOT_VERSION, SCREENSHOTS_VERSION_ZERO))
                    == SCREENSHOTS_VERSION_ONE;
        } else {
            isUseNew = hasFeature && ((int) getIntegerMethod.invoke(featureParse,
                    GALLERY_SCREENSHOT_VERSION, SCREENSHOTS_VERSION_ZERO))
                    == SCREENSHOTS_VERSION_TWO;
        }
        LogUtils.d(TAG, "isUseNew: " + isUseNew);
    } catch (Exception e) {
        LogUtils.d(TAG, "reflect featureParse error", e);
        isUseNew = false;
    }
    return isUseNew;
    }

    /**
     * 获取设备总内存。
     * @param context 上下文
     * @return 内存容量值
     */
    public static long getTotalMemory(Context context) {
        // Returns ActivityManager's totalMem in bytes; isMemoryLessThan4G treats a non-positive
        // value as unknown.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * 从指定文件中 获取 cpu 核数, eg. 0-3.
     * @param filePath 文件路径
     * @return int 类型核数
     */
    private static int getCoresFromFileInfo(String filePath) {
        // Only the first line of the file is parsed. Any failure to open, read or parse returns
        // DEVICEINFO_UNKNOWN, and the finally block closes the stream on every path.
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            String fileContents = buf.readLine();
            buf.close();
            return getCoresFromFileString(fileContents);
        } catch (Exception e) {
            return DEVICEINFO_UNKNOWN;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    private static int getCoresFromFileString(String str) {
        // Accepts only a range that starts at 0 and returns its upper bound plus one, so "0-7"
        // gives 8. A list such as "0-3,5" or a bare "0" fails the match; a number too large for
        // int throws, and the caller turns that into DEVICEINFO_UNKNOWN.
        if (str != null && str.matches("0-[\\d]+$")) {
            return Integer.valueOf(str.substring(2)) + 1;
        }
        return DEVICEINFO_UNKNOWN;
    }

    /**
     * Accepts entries named cpu followed only by digits, such as cpu0 or cpu12, and rejects
     * cpufreq or cpuidle; a bare "cpu" passes because the digit loop runs zero times.
     */
    private static final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String path = pathname.getName();
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (!Character.isDigit(path.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * 获取 cpu 核数。
     * @return int cpu 核数
     */
    public static int getNumberOfCPUCores() {
        int cores;
        try {
            // Tries the possible range first, then the present range, then counts matching cpuN
            // entries. If listFiles returns null the result stays DEVICEINFO_UNKNOWN.
            cores = getCoresFromFileInfo("/sys/devices/system/cpu/possible");
            if (cores == DEVICEINFO_UNKNOWN) {
                cores = getCoresFromFileInfo("/sys/devices/system/cpu/present");
            }
            if (cores == DEVICEINFO_UNKNOWN) {
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(CPU_FILTER);
                if (files != null) {
                    cores = files.length;
                }
            }
        } catch (Exception e) {
            return DEVICEINFO_UNKNOWN;
        }
        return cores;
    }

    /**
     * 判断内存是否小于 4G。
     * @param context 上下文
     * @return 是否内存小于 4G
     */
    public static boolean isMemoryLessThan4G(Context context) {
        long memory = DeviceUtils.getTotalMemory(context);
        LogUtils.d(TAG, "getMemory: " + memory);
        // A non-positive reading is treated as unknown and gives false.
        return memory > 0 && memory < MEMORY_4G;
    }

    /**
     * 判断 cpu 核数是否小于 4。
     * @return 是否小于 4
     */
    public static boolean isCPUCoresLessThan4() {
        int num = DeviceUtils.getNumberOfCPUCores();
        LogUtils.d(TAG, "getCpuNumber: " + num);
        return num > 0 && num < 4;
    }

    /**
     * 是否为入门机.
     * @return 是否入门机
     */
    public static boolean isEntryLevelDevice() {
        return mEntryLevelDevice;
    }

    /**
     * Fetches the PC manager singleton by reflection and asks whether it supports PC mode; a
     * missing class, a null instance or any exception gives false.
     */
    private static boolean supportPcMode() {
        boolean result = false;
        try {
            final Class<?> cls = Class.forName("android.pc.MiuiPcManager");
            final Method getInstance = cls.getDeclaredMethod("getInstance");
            pcManagerInstance = getInstance.invoke(null);
            if (pcManagerInstance == null) {
                return false;
            }
            final Method supportPcMode = pcManagerInstance.getClass().getMethod("supportPcMode");
            result = (boolean) supportPcMode.invoke(pcManagerInstance);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    public static boolean isTelephonyDisabled(Context context) {
        // The result depends only on the ro.radio.noril property and is false when the property is
        // unset.
        return SystemProperties.getBoolean("ro.radio.noril", false);
    }

    /**
    * 是否是折叠屏。
    *
    * @return {@code true}折叠屏 {@code false} 非折叠。
    */
    public static boolean isFold() {
        // Above Tiramisu, the reflected fold and flip checks decide. On older releases the result
        // is true only when persist.sys.muiltdisplay_type equals 2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return isFoldDevice() || isFlipDevice();
        }
        return SystemProperties.getInt("persist.sys.muiltdisplay_type", 0) == 2;
    }

    /**
    * 是否是折叠屏（不含翻盖机）。
    *
    * @return {@code true}折叠屏 {@code false} 非折叠。
    */
    public static boolean isFoldNoFlip() {
        // Above Tiramisu, flip devices return false here but true from isFold; below it, both
        // methods read the same property and agree.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return isFoldDevice();
        }
        return SystemProperties.getInt("persist.sys.muiltdisplay_type", 0) == 2;
    }

    private final static ArrayList<String> SISO_DEVICES = new ArrayList<>();

    static {
        MIMO_CPU_PLATFORMS.add("SM8550");
        MIMO_CPU_PLATFORMS.add("SM8650");
        SISO_DEVICES.add("goku");
        SISO_DEVICES.add("ruyi");
    }

    private final static ArrayList<String> FOLD_DEVICES = new ArrayList<>();

    /**
     * 是否是miui折叠机
     * @param deviceName 设备名
     * @return true 折叠机
     */
    public static boolean isFold(String deviceName) {
        // The name is lower-cased before it is matched against the list filled in the static block
        // below, so case does not matter; a null name throws NullPointerException.
        return FOLD_DEVICES.contains(deviceName.toLowerCase());
    }

    static {
        FOLD_DEVICES.add("cetus");
        FOLD_DEVICES.add("zizhan");
        FOLD_DEVICES.add("babylon");
        FOLD_DEVICES.add("goku");
        FOLD_DEVICES.add("ruyi");
    }

    private static boolean isFoldDevice() {
        // Calls the static isFoldDevice of the reflected display-type class; a missing class, a
        // non-Boolean result or any exception gives false.
        boolean isFoldDevice = false;
        try {
            final Class<?> cls = Class.forName("miui.util.MiuiMultiDisplayTypeInfo");
            final Object value = cls.getMethod("isFoldDevice").invoke(cls);
            if (value instanceof Boolean) {
                isFoldDevice = (boolean) value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFoldDevice;
    }

    public static boolean isFlipDevice() {
        // Same reflection pattern as isFoldDevice, asking isFlipDevice instead.
        boolean isFlipDevice = false;
        try {
            final Class<?> cls = Class.forName("miui.util.MiuiMultiDisplayTypeInfo");
            final Object value = cls.getMethod("isFlipDevice").invoke(cls);
            if (value instanceof Boolean) {
                isFlipDevice = (boolean) value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFlipDevice;
    }

    public final static boolean isHarmonyOs() {
        // True only when the class ohos.utils.system.SystemCapability can be loaded; only
        // ClassNotFoundException is caught.
        boolean result;
        try {
            Class harmonyClass = Class.forName("ohos.utils.system.SystemCapability");
            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * 是否是入门机且不是LiteV1安卓原生机型。
     * @return true 是入门机且不是LiteV1安卓原生机，false 不是
     */
    public static boolean isLiteButNotV1Stock() {
        // Before init has run, isEntryLevelDevice is false, so this returns false.
        return !miuix.device.DeviceUtils.isLiteV1Stock() && isEntryLevelDevice();
    }

    /**
     * 判断是否为 平板横屏。
     * @param context 上下文
     * @return 是否为 平板横屏（是则返回 true）
     */
    public static boolean isTabletLand(Context context) {
        return isLandOrientation(context) && isTabletDevice();
    }

    /**
     * 判断是否为 横屏。
     * @param context 上下文
     * @return 是否为 横屏（是则返回 true）
     */
    public static boolean isLandOrientation(Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 判断是否为 平板 机型。
     * @return  是否为平板（是则返回true）
     */
    public static boolean isTabletDevice() {
        // Reads ro.build.characteristics through the reflected SystemProperties.get. The device
        // counts as a tablet when the value contains "tablet", so "tablet,nosdcard" gives true;
        // reflection errors leave the empty default and give false.
        String characteristics = "";
        try {
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            if (systemProperties != null) {
                Method method = systemProperties.getMethod("get", String.class, String.class);
                if (method != null) {
                    characteristics = (String) method.invoke(null, "ro.build.characteristics", "");
                }
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "isTabletDevice get characteristics error " + e.getMessage());
        }
        return !TextUtils.isEmpty(characteristics) && characteristics.contains("tablet");
    }

    /**
     * 获取用户当前设置的设备名称，没有则返回默认名称。
     *
     * @return 设备名称
     */
    public static String getDevicePhoneName() {
        // Tries persist.private.device_name, then persist.sys.device_name. A name that is empty,
        // 20 or more UTF-8 bytes long, or contains a disallowed character is replaced by
        // ro.product.marketname and then shortened; if the result is still empty, ro.product.model
        // is used and shortened. The result is null when every property is empty, because
        // getValidDeviceName returns null for empty input; a reflection failure returns the name
        // reached so far.
        Class<?> c;
        Method get;
        String deviceName = "";
        try {
            c = Class.forName("android.os.SystemProperties");
            get = c.getDeclaredMethod("get", String.class, String.class);
            // 优先使用变更后的名字
            deviceName = (String) get.invoke(c, "persist.private.device_name", "");
            // 如果没有变更，优先使用设定名
            if (deviceName == null || deviceName.equals("")) {
                deviceName = (String) get.invoke(c, "persist.sys.device_name", "");
            }
            // 名字非法，优先使用营销名
            if (TextUtils.isEmpty(deviceName)
                    || deviceName.getBytes(StandardCharsets.UTF_8).length >= 20
                    || pattern.matcher(deviceName).find()) {
                LogUtils.i(TAG, "deviceName invalid :" + deviceName);
                deviceName = (String) get.invoke(c, "ro.product.marketname", "");
            }

            // 如果字节长度超长则截取
            deviceName = getValidDeviceName(deviceName);

            // 如果名字仍为空或超长，使用型号
            if (TextUtils.isEmpty(deviceName) || deviceName.getBytes(StandardCharsets.UTF_8).length > 20) {
                deviceName = (String) get.invoke(c, "ro.product.model", "");
            }
            deviceName = getValidDeviceName(deviceName);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return deviceName;
    }

    /**
     * 截取20个字节，并有省略号。
     * @param deviceName 传入名字
     * @return 返回结果
     */
    private static String getValidDeviceName(String deviceName) {
        // Returns null for empty input and the name itself when it is under MODEL_MAX_LENGTH
        // bytes. Otherwise characters are dropped from the end until the prefix fits in 17 UTF-8
        // bytes, then three dots are appended. For example, a 10-character CJK name (30 bytes)
        // keeps 5 characters (15 bytes) plus "...", 18 bytes in all.
        if (TextUtils.isEmpty(deviceName)) {
            return null;
        }
        if (deviceName.getBytes(StandardCharsets.UTF_8).length < MODEL_MAX_LENGTH) {
            return deviceName;
        }
        int n = deviceName.length();
        StringBuilder result = new StringBuilder();
        String temp = null;
        while (n > 0) {
            temp = deviceName.substring(0, n);
            n--;
            if (temp.getBytes(StandardCharsets.UTF_8).length <= 17) {
                break;
            }
        }
        result.append(temp).append(".").append(".").append(".");
        return result.toString();
    }

    /**
     * Matches any single character other than underscore, ASCII letters and digits, CJK unified
     * ideographs, whitespace and literal parentheses; one match marks the name invalid.
     */
    private static Pattern pattern = Pattern.compile("[^(_a-zA-Z0-9\\u4e00-\\u9fa5\\s)]");
    }
