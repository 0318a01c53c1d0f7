/*
 * Sets up the phone and the cloud for the cloud app backup tests. newProcess clears the static
 * state of the cloud package and ends its threads. startServer runs a CloudFileServer in a
 * temporary folder and points the app at it through system properties. signIn puts the phone on
 * Wi-Fi with a signed-in account and token, and sync sends the broadcasts and drives the sync
 * adapter. The PackageParser and InstallerSession shadows read and install Device's text APKs
 * through parseApk. The expected order is newProcess, installs, startServer, signIn, then screens
 * and sync.
 */
package com.miui.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import cloudserver.CloudFileServer;

import com.miui.backup.cloud.CloudAppService;
import com.miui.backup.cloud.CloudConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * What the phone and the cloud do for the cloud app backup: the signed-in account, the phone's
 * identity and state (Wi-Fi, charger, screen off), the cloud file service, the sync framework's
 * start of the sync adapter, and the package installer and parser for the apps that Device makes.
 */
final class CloudHost {
    /**
     * The authority handed to the adapter's startSync.
     */
    private static final String AUTHORITY = "com.miui.backup.cloud.CloudAppProvider";
    /**
     * Serves both as the server's key and as part of the account's auth token, so the app's
     * requests match the server.
     */
    private static final String SECURITY = "cloud security key";

    /**
     * Holds one server at a time: startServer replaces it and stopServer clears it.
     */
    private static CloudFileServer sServer;

    private CloudHost() {
    }

    /**
     * Each test is a new phone: the cloud app backup's process-wide state (its singletons and
     * caches) from an earlier test is gone, as after a process start, and so are the threads of
     * its singletons (executors and handler threads), which would otherwise go on working, with
     * their retries, against this test's cloud.
     */
    static void newProcess() throws Exception {
        // Finds the folder of compiled classes that holds CloudAppService and loads every class in
        // it, nested classes included, since each has its own .class file.
        File dir = new File(CloudAppService.class.getResource("CloudAppService.class").toURI()).getParentFile();
        for (String name : dir.list()) {
            Class<?> cls = Class.forName(CloudAppService.class.getPackage().getName() + "."
                    + name.substring(0, name.length() - ".class".length()), false, CloudHost.class.getClassLoader());
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Skips instance fields, primitives, plain Object fields and everything in
                // CloudConstants.
                if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive()
                        || field.getType() == Object.class || cls == CloudConstants.class) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // Maps and collections are emptied in place, so even final caches start empty. Any
                // other non-final reference has its threads ended and is then set to null, as it
                // was before first use; other final fields are left as they are.
                if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (!Modifier.isFinal(modifiers)) {
                    endThreads(value);
                    field.set(null, null);
                }
            }
        }
    }

    /** Ends the executors and handler threads that the object, or an executor holder of it, runs. */
    private static void endThreads(Object owner) throws Exception {
        // Only objects whose classes are in the cloud package are searched. This leaves framework
        // objects alone and stops the recursion at the package's edge.
        if (owner == null || !owner.getClass().getName().startsWith(CloudConstants.class.getPackage().getName())) {
            return;
        }
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(owner);
            // shutdownNow interrupts the running tasks, and the wait is up to five seconds for
            // each executor.
            if (value instanceof ExecutorService) {
                ((ExecutorService) value).shutdownNow();
                ((ExecutorService) value).awaitTermination(5, TimeUnit.SECONDS);
            } else if (value instanceof HandlerThread) {
                ((HandlerThread) value).quit();
                ((HandlerThread) value).interrupt();
            } else if (value != null && Modifier.isStatic(value.getClass().getModifiers())) {
                endThreads(value);
            }
        }
    }

    /** The cloud file service on this machine, empty; the app is pointed at it. Returns its folder. */
    static File startServer() throws Exception {
        // A running server is stopped first, so only one is ever up.
        stopServer();
        // Each start gets a new, empty temporary folder; it is returned so that tests can inspect
        // the stored files.
        File root = Files.createTempDirectory("cloud").toFile();
        sServer = new CloudFileServer(root, SECURITY);
        sServer.start();
        System.setProperty("com.miui.backup.cloud.host", sServer.getUrl());
        // No market here: its lookups come to this machine, where no market answers.
        System.setProperty("com.miui.backup.market.host", sServer.getUrl());
        return root;
    }

    static CloudFileServer server() {
        return sServer;
    }

    static void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /**
     * A phone with an identity, on Wi-Fi and provisioned, with the user signed in to the cloud
     * account. Called before the app starts.
     */
    static Account signIn() {
        Context context = Device.context();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Makes Wi-Fi the connected, active network; with provisioning and master sync also on,
        // the phone meets the app's conditions.
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
        ContentResolver.setMasterSyncAutomatically(true);
        // The apps that came with the phone (those installed without an APK here) live in /system.
        Start.installSecurityCenter();
        for (PackageInfo installed : context.getPackageManager().getInstalledPackages(0)) {
            PackageInfo app = Shadows.shadowOf(context.getPackageManager())
                    .getInternalMutablePackageInfo(installed.packageName);
            // Only packages that have an applicationInfo but no sourceDir are changed. A package
            // named p gets "/system/app/p/p.apk", while apps installed with an APK keep their own
            // path.
            if (app.applicationInfo != null && app.applicationInfo.sourceDir == null) {
                app.applicationInfo.sourceDir = "/system/app/" + app.packageName + "/" + app.packageName + ".apk";
            }
        }
        Account user = new Account("user@example.com", "com.xiaomi");
        Shadows.shadowOf(AccountManager.get(context)).addAccount(user);
        // The token string carries SECURITY after the comma; "brivator" is the token type as the
        // app asks for it.
        AccountManager.get(context).setAuthToken(user, "brivator", "service token," + SECURITY);
        return user;
    }

    /**
     * The sync framework's part: once the app is up, the phone is charging with its screen off on
     * Wi-Fi, as a scheduled sync finds it; then the adapter that CloudAppService serves runs a sync
     * of the account's cloud app authority. Returns when the adapter has finished.
     */
    static SyncResult sync(Account account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service registering its power-connected receiver shows it is up. Broadcasts sent
        // before that would be missed.
        Device.waitFor("cloud app service", () -> Shadows.shadowOf(app)
                .hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)));
        // Screen off, Wi-Fi, power connected and screen off again are broadcast, and the main
        // looper is idled so the receivers have run before the sync starts.
        Shadows.shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, app.getSystemService(ConnectivityManager.class)
                        .getActiveNetworkInfo()));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();

        CloudAppService service = bindCloudAppService();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                service.onBind(new Intent("android.content.SyncAdapter")));
        SyncResult[] result = new SyncResult[1];
        // The adapter takes syncs from the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // onFinished stores the result, which the wait below polls for; an array is used because
        // the anonymous class cannot assign a local variable.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
            }
        }, AUTHORITY, account, new Bundle());
        // The app's own uid is put back, so later binder calls are not made as the system.
        ShadowBinder.setCallingUid(Process.myUid());
        Device.waitFor("sync finished", () -> result[0] != null);
        return result[0];
    }

    private static CloudAppService bindCloudAppService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudAppService[] service = new CloudAppService[1];
        // The connection hands over the service through its LocalBinder; a binder of any other
        // type would throw ClassCastException in the callback.
        app.bindService(new Intent(app, CloudAppService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((CloudAppService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Device.waitFor("bound cloud app service", () -> service[0] != null);
        return service[0];
    }

    /** What "dumpsys activity service CloudAppService --stat" prints. */
    static String dumpsys() {
        try {
            CloudAppService service = bindCloudAppService();
            // dump is protected in Service, so it is called by reflection.
            Method dump = Service.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class,
                    String[].class);
            dump.setAccessible(true);
            StringWriter out = new StringWriter();
            // The FileDescriptor is empty; all output goes to the auto-flushing PrintWriter.
            dump.invoke(service, new FileDescriptor(), new PrintWriter(out, true), new String[] {"--stat"});
            return out.toString();
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked, so callers inside waitFor lambdas need
            // no try.
            throw new IllegalStateException(e);
        }
    }

    /** Reads the APKs that Device.installApp makes: "apk of PACKAGE". Null for any other file. */
    static PackageInfo parseApk(byte[] apk) {
        // Decodes the bytes as UTF-8 text. For example, "apk of com.example.notes" yields the
        // package com.example.notes with version code 1 and version name "1.0"; any other content
        // yields null.
        String text = new String(apk, StandardCharsets.UTF_8);
        if (!text.startsWith("apk of ")) {
            return null;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = text.substring("apk of ".length());
        info.versionName = "1.0";
        info.versionCode = 1;
        return info;
    }

    /** The package manager's parser of APK files, for the APKs that Device makes. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class PackageParser extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            try {
                // Files that are unreadable or were not made by Device fall through to the
                // parent's parser.
                PackageInfo info = parseApk(Files.readAllBytes(new File(path).toPath()));
                if (info != null) {
                    return info;
                }
            } catch (Exception e) {
                // not a file that Device made
            }
            return super.getPackageArchiveInfo(path, flags);
        }
    }

    /**
     * The package installer: a committed session's APK is installed as Device.installApp installs
     * an app, with an empty data folder, and the session succeeds; an APK it cannot read fails.
     */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * One buffer per session. openWrite returns it whatever the name or offset, so every write
         * is appended to the same APK.
         */
        private final ByteArrayOutputStream mApk = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            return mApk;
        }

        @Implementation
        @Override
        protected void fsync(OutputStream out) {
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // The APK is parsed and installed with no data, which leaves an empty data folder, and
            // the parent's commit then reports success. If the parse returns null or the install
            // throws, the session is marked as failed instead.
            PackageInfo info = parseApk(mApk.toByteArray());
            try {
                if (info != null) {
                    Device.installApp(info.packageName, null);
                    super.commit(statusReceiver);
                    return;
                }
            } catch (IOException e) {
                // the install fails
            }
            try {
                // sessionId is private in ShadowSession, so it is read by reflection to mark this
                // session as failed.
                Field id = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("sessionId");
                id.setAccessible(true);
                Shadows.shadowOf(Device.context().getPackageManager().getPackageInstaller())
                        .setSessionFails(id.getInt(this));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
