/*
 * Collects facts about the device, system build, host app and user into public static fields that
 * other code reads directly. init fills the cheap values on the caller's thread, then hands the
 * slower PackageManager, EGL, identity and screen queries to a background HandlerThread. When that
 * job ends it sets mIsClientLoaded and wakes any thread waiting on mLoadLock, so readers of
 * background-filled fields must wait for that signal first. The version helpers at the end only
 * read SDK_VERSION, IS_MIUI, LANGUAGE and RELEASE, so before init they see zeros and nulls.
 */
package com.xiaomi.market.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import miui.os.SystemProperties;

public class MarketClient {

	/**
	 * Seven days in milliseconds: 1000 * 60 * 60 * 24 is 86,400,000 as an int, and the trailing 7L
	 * makes the final product the long 604,800,000.
	 */
	public static final long NEW_USER_TIME = 1000 * 60 * 60 * 24 * 7L;
	public static final String LANGUAGE_ZH = "zh";
	public static final String KEY_INSTALL_TIME = "installTime";
	private static final String TAG = "MarketClient";

	static final int XIAOMI_SDK_VERSION_CODE = 0;

	public static int SCREEN_SIZE;

	public static int SDK_VERSION;

	public static int MARKET_VERSION;

	public static int INPUT_FEATURES;

	public static int NAVIGATION;

	public static int KEYBOARD;

	public static int TOUCH_SCREEN;

	public static int DISPLAY_WIDTH;

	public static int DISPLAY_HEIGHT;

	public static int DISPLAY_DENSITY;

	public static float DISPLAY_SCALE_FACTOR;

	public static String DISPLAY_RESOLUTION;

	public static String COUNTRY;

	public static String CARRIER;

	public static String LANGUAGE;

	public static String GLES_VERSION;

	public static String MODEL;

	public static String DEVICE;

	public static String PRODUCT;

	public static String BOARD;

	public static String HARDWARE;

	public static String MANUFACTURER;

	public static String BRAND;

	public static String RELEASE;

	public static String SYSTEM_VERSION;

	public static String MARKET_VERSION_STRING;

	public static String MIUI_BIG_VERSION_NAME;

	public static String MIUI_BIG_VERSION_CODE;

	/**
	 * True when the host app's package carries ApplicationInfo.FLAG_SYSTEM, false when its package
	 * lookup fails.
	 */
	public static boolean IS_SYSTEM_MARKET;
	
	public static boolean IS_BACKGROUND_INSTALL;
	
	public static boolean IS_NEW_USER;

	public static int DEVICE_TYPE;

	public static String IMEI;

	public static String IMEI_MD5;

	public static String UUID;

	/**
	 * device identifier
	 */
	public static String ANDROID_ID;

	public static String MAC;

	public static String CHANNEL_ID;

	public static String CUSTOMIZATION;

	/**
	 * Default passed to the "ro.miui.region" lookup in acquireSystemInfo, so it stays "CN" when
	 * that property is unset.
	 */
	public static String REGION = "CN";

	/**
	 * Filled from "ro.product.cpu.abilist" on Lollipop and later; otherwise, or when that property
	 * is empty, from Build.CPU_ABI and Build.CPU_ABI2.
	 */
	public static ArrayList<String> CPU_ARCH;

	public static ArrayList<String> FEATURE;

	public static ArrayList<String> LIBRARY;

	/**
	 * Sorted, de-duplicated GL extension names that contain "texture" or "compression", gathered
	 * across every GLES version up to GLES_VERSION.
	 */
	public static ArrayList<String> GL_EXTENSION;

	public static String CLIENT_ID;

	public static float DISPLAY_WIDTH_DPI;

	public static float DISPLAY_HEIGHT_DPI;

	public static boolean IS_MIUI;

	private static final String KEY_GL_EXTENSION = "glExtensions";

	public static String RO_CARRIER_NAME;

	public static String BUILD_TYPE;

	/**
	 * Volatile so a thread polling it sees the background loader's write without holding
	 * mLoadLock.
	 */
	public static volatile boolean mIsClientLoaded = false;

	/**
	 * Monitor that the background loader calls notifyAll on once mIsClientLoaded is true; waiters
	 * should re-check that flag, since a notify sent before they wait is not kept.
	 */
	public static Object mLoadLock = new Object();

	/**
	 * The four synchronous steps finish before init returns; everything posted below is filled in
	 * later on the "Client load" thread.
	 */
	public static void init(final Context context) {
		acquireSystemInfo(context);
		acquireMarketInfo(context);
		acquireUserInfo(context);
		
		acquireIsNewUser(context);

		HandlerThread loadThread = new HandlerThread("Client load", Process.THREAD_PRIORITY_BACKGROUND);
		loadThread.start();
		Handler handler = new Handler(loadThread.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// acquireDeviceConfig must stay ahead of acquireGLExtensions, which parses
				// GLES_VERSION to decide how many GL versions to probe.
				acquireDeviceConfig(context);
				acquireFeature(context);
				acquireLibrary(context);
				acquireGLExtensions();

				acquireIdentity(context);

				acquireRoCarrierName();
				acquireScreenAttr(context);

				// The flag is set before notifyAll so a woken waiter that re-checks it finds true.
				mIsClientLoaded = true;

				synchronized (mLoadLock) {
					mLoadLock.notifyAll();
				}
			}
		});
	}
	
	private static void acquireScreenAttr(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		DISPLAY_HEIGHT = dm.heightPixels;
		DISPLAY_WIDTH = dm.widthPixels;
		// Normalize to portrait: width is the shorter side
		if (DISPLAY_HEIGHT < DISPLAY_WIDTH) {
			DISPLAY_HEIGHT = dm.widthPixels;
			DISPLAY_WIDTH = dm.heightPixels;
		}
		// Example: a 1920x1080 landscape reading is swapped above to width 1080 and height 1920,
		// giving "1080*1920".
		DISPLAY_RESOLUTION = DISPLAY_WIDTH + "*" + DISPLAY_HEIGHT;
		DISPLAY_DENSITY = dm.densityDpi;
		DISPLAY_SCALE_FACTOR = dm.density;
		
		DISPLAY_WIDTH_DPI = dm.xdpi;
		DISPLAY_HEIGHT_DPI = dm.ydpi;

		Configuration configuration = context.getResources().getConfiguration();
		// Keeps only the size bits of screenLayout, dropping the long/notch and other layout bits
		// packed into the same int.
		SCREEN_SIZE = configuration.screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	private static void acquireDeviceConfig(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();

		INPUT_FEATURES = info.reqInputFeatures;
		NAVIGATION = info.reqNavigation;
		KEYBOARD = info.reqKeyboardType;
		TOUCH_SCREEN = info.reqTouchScreen;

		GLES_VERSION = info.getGlEsVersion();
	}

	private static void acquireFeature(Context context) {
		PackageManager pm = context.getPackageManager();
		FeatureInfo[] infos = pm.getSystemAvailableFeatures();
		FEATURE = new ArrayList<String>();
		if (infos != null) {
			for (FeatureInfo info : infos) {
				if (!TextUtils.isEmpty(info.name)) {
					FEATURE.add(info.name);
				}
			}
		}
		// Sorting gives a stable order regardless of the order PackageManager reports features in.
		Collections.sort(FEATURE);
	}

	private static void acquireLibrary(Context context) {
		PackageManager pm = context.getPackageManager();
		String[] libraries = pm.getSystemSharedLibraryNames();
		LIBRARY = new ArrayList<String>();
		if (libraries != null) {
			for (String lib : libraries) {
				if (!TextUtils.isEmpty(lib)) {
					LIBRARY.add(lib);
				}
			}
		}
		Collections.sort(LIBRARY);
	}

	private static void acquireGLExtensions() {
		String extensionStr = null;

		if (!TextUtils.isEmpty(extensionStr)) {
			GL_EXTENSION = new ArrayList<String>(Arrays.asList(extensionStr.split(",")));
		} else {
			Set<String> extSet = new HashSet<String>();

			// GLES_VERSION is a string such as "3.0"; Double.valueOf then intValue gives 3, so
			// versions 1, 2 and 3 are each probed with their own EGL context.
			for (int glVersion = 1; glVersion <= Double.valueOf(GLES_VERSION).intValue(); glVersion++) {
				String glExtensions = getGLExtensions(glVersion);

				// get filtered extension
				if (!TextUtils.isEmpty(glExtensions)) {
					String[] extensions = TextUtils.split(glExtensions, " ");
					for (String exten : extensions) {
						if (!TextUtils.isEmpty(exten)) {
							// Only texture and compression extensions are kept; names are
							// space-separated in the GL string.
							if (exten.contains("texture") || exten.contains("compression")) {
								extSet.add(exten);
							}
						}
					}
				}
			}

			// The set merges repeats across GL versions before the list is built and sorted.
			GL_EXTENSION = new ArrayList<String>(extSet);

			Collections.sort(GL_EXTENSION);
		}
	}

	private static void acquireSystemInfo(Context context) {
		SDK_VERSION = Build.VERSION.SDK_INT;
		MODEL = Build.MODEL;
		DEVICE = Build.DEVICE;
		PRODUCT = Build.PRODUCT;
		BOARD = Build.BOARD;
		HARDWARE = Build.HARDWARE;
		MANUFACTURER = Build.MANUFACTURER;
		BRAND = Build.BRAND;
		BUILD_TYPE = Build.TYPE;

		// SDK_VERSION is set a few lines above, so this check already sees the real API level.
		if (isLaterThanLollipop()) {
			String cpuArchInfo = SystemProperties.get("ro.product.cpu.abilist");
			if (!TextUtils.isEmpty(cpuArchInfo)) {
				CPU_ARCH = Lists.newArrayList(TextUtils.split(cpuArchInfo, ","));
			}
		}
		// Two entries are always added here even if CPU_ABI2 is empty.
		if (CPU_ARCH == null  || CPU_ARCH.size() == 0) {
			CPU_ARCH = new ArrayList<String>();
			CPU_ARCH.add(Build.CPU_ABI);
			CPU_ARCH.add(Build.CPU_ABI2);
		}

		RELEASE = Build.VERSION.RELEASE;
		SYSTEM_VERSION = Build.VERSION.INCREMENTAL;

		IS_MIUI = isMiui();
		MIUI_BIG_VERSION_NAME = SystemProperties.get("ro.miui.ui.version.name");
		// Non-stable builds get a suffix, for example a name "V10" becomes "V10-alpha" on alpha
		// builds and "V10-dev" otherwise.
		if (!TextUtils.isEmpty(MIUI_BIG_VERSION_NAME)
				&& !miui.os.Build.IS_STABLE_VERSION) {
			if (miui.os.Build.IS_ALPHA_BUILD) {
				MIUI_BIG_VERSION_NAME += "-alpha";
			} else {
				MIUI_BIG_VERSION_NAME += "-dev";
			}
		}
		MIUI_BIG_VERSION_CODE = SystemProperties
				.get("ro.miui.ui.version.code");

		DEVICE_TYPE = 0;
		REGION = SystemProperties.get("ro.miui.region", REGION);
		CUSTOMIZATION = SystemProperties.get("ro.carrier.name");
	}

	private static void acquireMarketInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			// Looks up the package of the app running this code, so these values describe the host
			// app.
			PackageInfo pkgInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			MARKET_VERSION = pkgInfo.versionCode;
			MARKET_VERSION_STRING = pkgInfo.versionName;

			IS_SYSTEM_MARKET = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			MARKET_VERSION = 0;
			MARKET_VERSION_STRING = "";

			IS_SYSTEM_MARKET = false;
		}
		
		// Checked on every init, since the result depends on which process calls it.
		IS_BACKGROUND_INSTALL = isBackgroundInstall(context);
	}

	private static void acquireUserInfo(Context context) {
		COUNTRY = Locale.getDefault().getCountry();
		LANGUAGE = Locale.getDefault().getLanguage();

		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// SIM operator code from TelephonyManager; may be empty when no SIM is present.
		CARRIER = telManager.getSimOperator();
	}

	private static void acquireIdentity(Context context) {
		String deviceId = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// getDeviceId can throw, for example without the phone-state permission; the id then
			// stays null and becomes "" below.
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			Log.e(TAG, "Exception e");
		}

		// IMEI is never null after this, and IMEI_MD5 is then the MD5 of the empty string.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = "";
		}
		IMEI = deviceId;
		IMEI_MD5 = Coder.encodeMD5(IMEI);
		if (Utils.DEBUG)
			Log.d(TAG, "acquireIdentity - deviceId: " + deviceId);

		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		MAC = info.getMacAddress();
		if (Utils.DEBUG)
			Log.d(TAG, "acquireIdentity - mac: " + MAC);

		ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (Utils.DEBUG)
			Log.d(TAG, "acquireIdentity - ANDROID_ID: " + ANDROID_ID);

		// Joins device id and MAC as "id_mac"; with only a MAC it is "_mac", and with neither the
		// MD5 is taken of an empty string.
		StringBuffer uuid = new StringBuffer();
		if (!TextUtils.isEmpty(deviceId)) {
			uuid.append(deviceId);
		}
		if (!TextUtils.isEmpty(MAC)) {
			uuid.append("_");
			uuid.append(MAC);
		}

		UUID = Coder.encodeMD5(uuid.toString());
		// Prefers the MAC over the device id; when both are empty CLIENT_ID keeps whatever value
		// it had before.
		if (!TextUtils.isEmpty(MAC)) {
			CLIENT_ID = Coder.encodeMD5(MAC);
		} else if (!TextUtils.isEmpty(deviceId)) {
			CLIENT_ID = Coder.encodeMD5(deviceId);
		}

		CHANNEL_ID = SystemProperties.get("persist.sys.miui.cid");
	}

	/**
	 * If identity could not be acquired when loading client, try it again.
	 */
	public static String acquireIdentityIfInvalid() {
		// Runs on the caller's thread and re-reads identity when any of the three values is empty,
		// then fills UUID and CLIENT_ID with the MD5 of "0" if they are still empty, so the
		// returned UUID is never empty.
		if (TextUtils.isEmpty(UUID) || TextUtils.isEmpty(IMEI)
				|| TextUtils.isEmpty(CLIENT_ID)) {
			acquireIdentity(XiaomiUpdateAgent.getContext());
		}

		if (TextUtils.isEmpty(UUID)) {
			UUID = Coder.encodeMD5("0");
		}
		if (TextUtils.isEmpty(CLIENT_ID)) {
			CLIENT_ID = Coder.encodeMD5("0");
		}

		return UUID;
	}

	private static void acquireIsNewUser(Context context) {
		// Every client is currently marked as a new user; the context is not read.
		IS_NEW_USER = true;
	}

	private static void acquireRoCarrierName() {
		RO_CARRIER_NAME = SystemProperties.get("ro.carrier.name", "unknown");
	}

	private static boolean isMiui() {
		return new File("/system/app/miui.apk").exists()
				|| new File("/system/app/miui/miui.apk").exists();
	}
	
	private static boolean isBackgroundInstall(Context context) {
		try {
			// Throws SecurityException unless the calling process or this app holds
			// INSTALL_PACKAGES, so the catch turns that into false.
			context.enforceCallingOrSelfPermission("android.permission.INSTALL_PACKAGES", null);
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}

	private static String getGLExtensions(int glVersion) {
		String s = null;
		EGL10 egl = (EGL10) EGLContext.getEGL();

		EGLDisplay dpy = egl
				.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		// Each early return yields null, which acquireGLExtensions treats as "no extensions for
		// this version".
		if (dpy == EGL10.EGL_NO_DISPLAY) {
			return s;
		}

		// initialize display
		int[] displayVesion = new int[2];
		if (!egl.eglInitialize(dpy, displayVesion)) {
			return s;
		}

		// Choose config
		int[] configsCount = new int[1];
		EGLConfig[] config = new EGLConfig[1];
		int[] configSpec = { EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
				EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_NONE };
		// Requests an offscreen pbuffer-capable RGBA8888 config; only the first match is used.
		if (!egl.eglChooseConfig(dpy, configSpec, config, 1, configsCount)) {
			return s;
		}

		EGLConfig configRet = null;
		// With no match configRet stays null and is still passed on to context and surface
		// creation.
		if (configsCount[0] > 0) {
			configRet = config[0];
		}

		// Create context
		int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion,
				EGL10.EGL_NONE };
		// EGL_CONTEXT_CLIENT_VERSION selects which GLES version the context (and so the extension
		// string) reports.
		EGLContext context = egl.eglCreateContext(dpy, configRet,
				EGL10.EGL_NO_CONTEXT, attrib_list);

		// Create surface
		EGLSurface surface = egl
				.eglCreatePbufferSurface(
						dpy,
						configRet,
						new int[] { EGL10.EGL_WIDTH, 480, EGL10.EGL_HEIGHT,
								800, EGL10.EGL_NONE });
		// A surface is needed because glGetString only answers for a context that is current on
		// some surface.
		if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
			return s;
		}

		// Make the context current
		egl.eglMakeCurrent(dpy, surface, surface, context);

		// Just make sure
		if (!egl.eglMakeCurrent(dpy, surface, surface, context)) {
			return s;
		}

		// Get glstring
		GL10 gl = (GL10) context.getGL();

		// Returns one space-separated string of extension names for the current context.
		String glstring = gl.glGetString(GL10.GL_EXTENSIONS);

		// Clean up and release the resources
		egl.eglDestroySurface(dpy, surface);
		egl.eglDestroyContext(dpy, context);
		egl.eglTerminate(dpy);

		// Trimming keeps a trailing space from producing an empty last token when split.
		s = glstring != null ? glstring.trim() : null;

		return s;
	}
	
	/**
	 * These version checks read SDK_VERSION, which is 0 until init runs, so all of them return
	 * false before that.
	 */
	public static boolean isLaterThanHoneycombMR2() {
		return SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	public static boolean isLaterThanHoneycomb() {
		return SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isLaterThanLollipop() {
	  return SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isLaterThanMIUIV6() {
		// Combines IS_MIUI with an API level threshold rather than reading any MIUI version
		// property.
		return IS_MIUI && SDK_VERSION >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isLaterThanMIUIV5() {
		return IS_MIUI && SDK_VERSION >= Build.VERSION_CODES.JELLY_BEAN;
	}

  public static boolean isLaterThanMIUIV4() {
    return IS_MIUI && SDK_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  public static boolean isLaterThanMIUIV2() {
		return IS_MIUI && SDK_VERSION >= 9;
	}
	
	public static boolean isChineseLanguage() {
		return TextUtils.equals(LANGUAGE, LANGUAGE_ZH);
	}
	
  public static boolean isWebviewFontAutoAdjustSupport() {
    // True for every release string other than exactly "4.4.2", including null before init.
    return !TextUtils.equals(RELEASE, "4.4.2");
  }
}
