/*
 * Classifies the device as one form-factor string and caches it for the process. uiMode first asks
 * UiModeManager: desk, television and watch come straight from it. Every other mode falls through
 * to checks on system properties and package-manager features. The properties are read by
 * reflection on android.os.SystemProperties through getSystemProperty, callMethod and
 * callStaticObjectMethod. The is* helpers compare one constant against the cached or freshly
 * computed result.
 */
package com.xiaomi.dist.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public final class UIModeUtils {

    public static final String UI_MODE_TYPE_DESK = "desk";

    public static final String UI_MODE_TYPE_WATCH = "watch";

    public static final String UI_MODE_TYPE_PHONE = "phone";

    public static final String UI_MODE_TYPE_CAR = "car";

    public static final String UI_MODE_TYPE_TABLET = "tablet";

    public static final String UI_MODE_TYPE_TELEVISION = "tv";

    public static final String UI_MODE_TYPE_GLASSES = "glasses";

    public static final String UI_MODE_TYPE_SOUND = "sound";

    public static final String UI_MODE_TYPE_NORMAL = "normal";

    public static final String UI_MODE_TYPE_UNKNOWN = "unknown";

    /**
     * This cache is shared by every caller; once it holds a non-empty value, uiMode returns it
     * without consulting the Context again.
     */
    private static String sUiModeType;

    private UIModeUtils() {
    }

    public static String uiMode(final Context context) {
        Objects.requireNonNull(context);
        if (!TextUtils.isEmpty(sUiModeType)) {
            return sUiModeType;
        }
        UiModeManager uiManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiManager == null) {
            // A missing UiModeManager is cached as unknown, so later calls do not ask again.
            sUiModeType = UI_MODE_TYPE_UNKNOWN;
            return UI_MODE_TYPE_UNKNOWN;
        }
        switch (uiManager.getCurrentModeType()) {
            case Configuration.UI_MODE_TYPE_DESK:
                sUiModeType = UI_MODE_TYPE_DESK;
                return UI_MODE_TYPE_DESK;
            case Configuration.UI_MODE_TYPE_TELEVISION:
                sUiModeType = UI_MODE_TYPE_TELEVISION;
                return UI_MODE_TYPE_TELEVISION;
            case Configuration.UI_MODE_TYPE_WATCH:
                sUiModeType = UI_MODE_TYPE_WATCH;
                return UI_MODE_TYPE_WATCH;
            default:
                // The checks run in this order and the first match wins. For example, a device
                // with the MIUI version property whose build characteristics contain tablet fails
                // isMiPhone and is classed as tablet.
                if (isMiPhone()) {
                    sUiModeType = UI_MODE_TYPE_PHONE;
                } else if (isTablet()) {
                    sUiModeType = UI_MODE_TYPE_TABLET;
                } else if (isMiAutomotive(context)) {
                    sUiModeType = UI_MODE_TYPE_CAR;
                } else if (isMiGlasses(context)) {
                    sUiModeType = UI_MODE_TYPE_GLASSES;
                }
                return sUiModeType;
        }
    }

    public static boolean isPhone(final Context context) {
        return is(context, UI_MODE_TYPE_PHONE);
    }

    public static boolean isTablet(final Context context) {
        return is(context, UI_MODE_TYPE_TABLET);
    }

    public static boolean isTV(final Context context) {
        return is(context, UI_MODE_TYPE_TELEVISION);
    }

    public static boolean isCar(final Context context) {
        return is(context, UI_MODE_TYPE_CAR);
    }

    public static boolean isDesk(final Context context) {
        return is(context, UI_MODE_TYPE_DESK);
    }

    public static boolean isWatch(final Context context) {
        return is(context, UI_MODE_TYPE_WATCH);
    }

    public static boolean isSound(final Context context) {
        return is(context, UI_MODE_TYPE_SOUND);
    }

    public static boolean isGlasses(final Context context) {
        return is(context, UI_MODE_TYPE_GLASSES);
    }

    public static boolean is(final Context context, final String uiMode) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(uiMode);
        // The constant is the receiver, so a null result from uiMode compares as false instead of
        // throwing.
        return uiMode.equals(uiMode(context));
    }

    private static final String SYSTEM_PROPERTIES = "android.os.SystemProperties";

    private static final String TAG = "UIModeUtils";

    private static boolean isMiPhone() {
        // A non-empty MIUI version code marks a phone unless the build characteristics also
        // contain tablet.
        if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.code", ""))) {
            return !isTablet();
        }
        return false;
    }

    private static boolean isTablet() {
        String characteristics = getSystemProperty("ro.build.characteristics", "");
        // Substring match, so any characteristics value containing tablet counts.
        return characteristics != null && characteristics.contains("tablet");
    }

    private static boolean isMiAutomotive(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
    }

    private static boolean isMiGlasses(Context context) {
        String characteristics = getSystemProperty("ro.build.characteristics", "");
        return characteristics != null && characteristics.contains("glasses");
    }

    /**
     * Calls SystemProperties.get(String) with only the key; defaultValue comes back only when
     * reflection fails.
     */
    private static synchronized String getSystemProperty(String key, String defaultValue) {
        return (String) callMethod("get",
                new Class<?>[]{String.class}, defaultValue,
                key);
    }

    /**
     * Any failure to find or invoke the method is logged with its message and turns into
     * defaultValue.
     */
    private static Object callMethod(String methodName, Class<?>[] parameterType, Object defaultValue,
                                     Object... parameterValue) {

        try {
            Class<?> clazz = Class.forName(SYSTEM_PROPERTIES);
            return callStaticObjectMethod(clazz, methodName, parameterType, parameterValue);
        } catch (Exception e) {
            android.util.Log.e(TAG, "callMethod exception: " + e.getMessage());
            return defaultValue;
        }

    }

    private static Object callStaticObjectMethod(Class<?> clazz, String methodName, Class<?>[] parameterType,
                                                 Object... parameterValue)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // A null type array selects a no-argument method; otherwise the static method matching
        // those types is invoked with null as the receiver.
        if (parameterType == null) {
            Method method = clazz.getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(null);
        } else {
            Method method = clazz.getDeclaredMethod(methodName, parameterType);
            method.setAccessible(true);
            return method.invoke(null, parameterValue);
        }
    }
}
