package com.miui.backup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.backup.IBackupManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.net.BRFileHost;
import com.miui.backup.service.ITransFileService;
import com.miui.backup.service.TransFileService;
import com.lbe.security.miui.PermissionStateProvider;
import com.miui.securitycenter.PermissionDeclareActivity;
import com.zxing.camera.CameraManager;
import com.xiaomi.dist.file.client.core.DistFileClientService;

import miui.app.backup.SystemBackupManager;

import milkserver.MilkSyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

/**
 * Starts the program as the host does: the launcher activity that the manifest names (or the
 * activity of -Dstart.activity=CLASS, or the one that answers -Dstart.action=ACTION), created
 * through the application class, then writes target/start.png and target/start.txt (the texts
 * the window shows). Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = follow(launch(System.getProperty("start.activity"), System.getProperty("start.action")));
        deliverStartedServices();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/start.txt", "UTF-8")) {
            out.println(activity.getClass().getName());
            for (String text : texts(root, new ArrayList<>())) {
                out.println(text);
            }
        }
    }

    /**
     * Creates and shows the activity that the arguments name, else the manifest's launcher, on a
     * device that the host has set up first.
     */
    static Activity launch(String activityClass, String action) throws Exception {
        installHost();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        if (activityClass != null) {
            intent = new Intent().setClassName(app, activityClass);
        } else {
            intent = action != null ? new Intent(action)
                    : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * What the device gives the app: its services, the system backup service, mounted external
     * storage with free space, and the security center's permission page.
     */
    static void installHost() throws Exception {
        // The sync framework's service, where apps listen for changes of the sync settings.
        ShadowServiceManager.addBinderService(ContentResolver.CONTENT_SERVICE_NAME, IContentService.class,
                new IContentService.Default());
        setClock();
        installTelephony();
        installNetwork();
        installPersonalData();
        routeServiceBinds();
        installSecurityCenter();
        installNasHost();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        ShadowEnvironment.addExternalDir("emulated");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File storage : new File[] {new File("/"), Environment.getExternalStorageDirectory(),
                Environment.getDataDirectory(), app.getFilesDir()}) {
            ShadowStatFs.registerStats(storage, 16 << 20, 8 << 20, 8 << 20);
        }
        // The phone runs on its battery, at 90 %.
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        Shadows.shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 90);
        Shadows.shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS,
                BatteryManager.BATTERY_STATUS_DISCHARGING);
        ShadowServiceManager.addBinderService(Context.BACKUP_SERVICE, IBackupManager.class, new SystemBackupManager());
        System.setProperty(BRFileHost.BIND_HOST_PROPERTY, "127.0.0.1");
        // The platform's own resource package (id 0x06, built by prepare-android.sh) is part of
        // every app's resources, as on a device.
        app.getAssets().addAssetPath(new File("target/platform-res.ap_").getAbsolutePath());
    }

    /**
     * The device mounts a USB drive: a folder of the host becomes a removable volume in the
     * storage manager's list, and the system tells the apps so. Returns the drive's folder.
     */
    static File mountUsb() {
        File root = new File(Environment.getExternalStorageDirectory().getParentFile(), "usb");
        root.mkdirs();
        ShadowStorageManager storage = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(StorageManager.class));
        storage.addStorageVolume(new StorageVolumeBuilder("public:8,1", root, "USB drive", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).setFsUuid("0A1B-2C3D").build());
        mediaBroadcast(Intent.ACTION_MEDIA_MOUNTED, root);
        return root;
    }

    /** The drive is pulled out: it leaves the volume list, and the system says it went. */
    static void removeUsb(File root) {
        ShadowStorageManager storage = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(StorageManager.class));
        storage.resetStorageVolumeList();
        mediaBroadcast(Intent.ACTION_MEDIA_EJECT, root);
        mediaBroadcast(Intent.ACTION_MEDIA_UNMOUNTED, root);
        mediaBroadcast(Intent.ACTION_MEDIA_REMOVED, root);
    }

    private static void mediaBroadcast(String action, File root) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromFile(root)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The computer's agent on the phone, as over ADB: it binds the app's TransFileService and has
     * it connect to the computer's file host at port, which the phone reaches on its loopback as
     * through "adb reverse". Returns the service that it bound.
     */
    static ITransFileService connectComputer(int port) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ITransFileService[] bound = new ITransFileService[1];
        app.bindService(new Intent().setClassName(app, TransFileService.class.getName()), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ITransFileService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        TransDeviceInfo computer = new TransDeviceInfo();
        computer.connectionType = 1;
        computer.serverPort = port;
        bound[0].setTransDeviceInfo(computer);
        bound[0].connectToHost(computer);
        return bound[0];
    }

    /**
     * The phone's back camera: the preview's surface is made, and the next preview frame shows
     * the picture, as the brightness plane that leads the camera's NV21 frames.
     */
    static void cameraSees(SurfaceView preview, Bitmap picture) {
        // Its speaker plays the sounds it is given, such as the scan's beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadow.<ShadowSurfaceView>extract(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "mCamera");
        int width = picture.getWidth();
        int height = picture.getHeight();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < width * height; i++) {
            int color = picture.getPixel(i % width, i / width);
            frame[i] = (byte) ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3);
        }
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The phone's modem, with its device id (IMEI); telephony answers for its default data subscription (whether mobile data is on). */
    static void installTelephony() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        Shadows.shadowOf(telephony).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        Shadows.shadowOf(telephony).setDeviceId("860000000000001");
    }

    /** The phone's networks reach the internet, as a device's connected network does once it is validated. */
    static void installNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            capabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            capabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
    }

    /** Shows the page that the activity opened over itself, when one is installed here. */
    static Activity follow(Activity activity) throws Exception {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        ResolveInfo info = next == null ? null : activity.getPackageManager().resolveActivity(next, 0);
        if (info == null) {
            return activity;
        }
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, new Intent(next)).setup().get();
    }

    /** The security center, whose permission page the app opens on a first run, is on the device. */
    static void installSecurityCenter() {
        ComponentName page = new ComponentName("com.miui.securitycenter", PermissionDeclareActivity.class.getName());
        IntentFilter filter = new IntentFilter(PermissionDeclareActivity.ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(page);
        pm.addIntentFilterForActivity(page, filter);
        giveSystemApk(pm.getInternalMutablePackageInfo(page.getPackageName()));
    }

    /** A system app on the device has its APK under the system folder. */
    private static void giveSystemApk(PackageInfo info) {
        info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.sourceDir = new File(Environment.getRootDirectory(), info.packageName + ".apk").getPath();
    }

    /** The platform's permission manager, which tells the state of the app's permissions. */
    static void installPermissionManager() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.lbe.security.miui";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = "/system/app/SecurityManager.apk";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("miui.supportSpecialUidControl", true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(PermissionStateProvider.class, "com.lbe.security.miui.autostartmgr");
    }

    /** The platform's permission dialog: the user allows what the activity asked for. */
    static void allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        // On this platform each permission comes with the text that tells what it is for.
        String[] permissions = new String[request.requestedPermissions.length / 2];
        for (int i = 0; i < permissions.length; i++) {
            permissions[i] = request.requestedPermissions[2 * i];
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(request.requestCode, permissions, new int[permissions.length]);
    }

    /** A browser, which opens web addresses. */
    static void installBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.BrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
    }

    private static MilkSyncServer sMilkServer;
    private static Application sPhone;

    /**
     * The phone's SIM and its providers of contacts, SMS, call log and notes, and the personal-data
     * sync server outside, which milk.sync.server points the app at (once, before the app loads it).
     */
    static void installPersonalData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (sPhone != app) {
            sPhone = app;
            DataProvider.install();
            Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
        }
        if (sMilkServer == null) {
            try (InputStream key = Start.class.getResourceAsStream("/milk-server.p12")) {
                sMilkServer = new MilkSyncServer(key, "changeit".toCharArray());
            }
            System.setProperty("milk.sync.server", "localhost:" + sMilkServer.getPort());
        }
    }

    static MilkSyncServer milkServer() {
        return sMilkServer;
    }

    /**
     * The distributed-file service (another app) is on the device: the kit finds it by its action
     * and its bind reaches the stand-in, which serves a local folder as a NAS. As on a device, an
     * unbind tells the client nothing.
     */
    static void installNasHost() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        ComponentName name = new ComponentName("com.milink.service", DistFileClientService.class.getName());
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(name);
        giveSystemApk(pm.getInternalMutablePackageInfo(name.getPackageName()));
        if (!pm.getIntentFiltersForService(name).isEmpty()) {
            return;
        }
        pm.addIntentFilterForService(name, new IntentFilter("com.xiaomi.dist.file.client.action.MANAGER"));
        IBinder binder = Robolectric.buildService(DistFileClientService.class).create().get().onBind(new Intent());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(name), name, binder);
    }

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<>();
    private static Application sDevice;
    private static int sStartId;

    /**
     * Does the system's part for the app's services: hands each start to its service, and ends a
     * service that was stopped, so that the next start or bind meets a new one.
     */
    static void deliverStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStoppedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info != null) {
                restart(info.serviceInfo.name);
            }
        }
        for (Map.Entry<String, ServiceController<? extends Service>> service : SERVICES.entrySet()) {
            if (Shadows.shadowOf(service.getValue().get()).isStoppedBySelf() && !isBound(service.getKey())) {
                restart(service.getKey());
            }
        }
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (isBindOfLastStart(intent)) {
                continue;
            }
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            ServiceController<? extends Service> service = info == null ? null : SERVICES.get(info.serviceInfo.name);
            if (service != null) {
                service.withIntent(intent).startCommand(0, ++sStartId);
            }
        }
    }

    /** A service that a connection still binds stays, though it stopped itself, until the last unbind. */
    static boolean isBound(String name) {
        Map<ServiceConnection, Object> bindings = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        for (ServiceConnection connection : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            Object binding = bindings.get(connection);
            ComponentName bound = binding == null ? null : ReflectionHelpers.getField(binding, "componentNameForBindService");
            if (bound != null && name.equals(bound.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static Intent sLastStarted;

    /**
     * The host lists a bind among the starts; a bind right after the start of the same intent
     * (a page that starts a service and then binds it) is not a second start.
     */
    private static boolean isBindOfLastStart(Intent intent) {
        boolean repeat = intent == sLastStarted;
        sLastStarted = intent;
        return repeat;
    }

    private static void restart(String name) throws Exception {
        SERVICES.get(name).destroy();
        create(name, false);
    }

    /**
     * Binds to a service of the manifest reach the real service, as on a device. The services
     * live as long as the app's process, that is for the rest of the test.
     */
    static void routeServiceBinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (sDevice == app) {
            return;
        }
        sDevice = app;
        SERVICES.clear();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            create(info.name, true);
        }
        for (ServiceController<? extends Service> service : SERVICES.values()) {
            service.create();
            routeBind(service);
            routeActionBinds(service);
        }
        reportRunningServices(app);
    }

    /** The activity manager lists the app's services as running, as a device does while they live. */
    private static void reportRunningServices(Application app) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : SERVICES.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            info.process = app.getPackageName();
            info.pid = Process.myPid();
            info.uid = Process.myUid();
            running.add(info);
        }
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }

    /**
     * A binder that exists before onCreate is put in place first, as some services bind
     * themselves in onCreate; the others are routed once their service is created.
     */
    private static void create(String name, boolean later) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
        ServiceController<? extends Service> service =
                Robolectric.buildService(cls, new Intent().setClassName(app, name));
        SERVICES.put(name, service);
        routeBind(service);
        if (!later) {
            service.create();
            routeBind(service);
            routeActionBinds(service);
        }
    }

    private static void routeBind(ServiceController<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, service.get().getClass().getName());
        IBinder binder = service.get().onBind(intent);
        if (binder != null) {
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), binder);
        }
    }

    /** A bind with one of the service's actions and the app's package reaches the service too. */
    private static void routeActionBinds(ServiceController<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, service.get().getClass().getName());
        for (IntentFilter filter : Shadows.shadowOf(app.getPackageManager()).getIntentFiltersForService(component)) {
            for (int i = 0; i < filter.countActions(); i++) {
                Intent intent = new Intent(filter.getAction(i)).setPackage(app.getPackageName());
                IBinder binder = service.get().onBind(intent);
                if (binder != null) {
                    Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
                }
            }
        }
    }

    /**
     * Time passes on the device: its clock, which the app's schedule reads, moves on; the alarms
     * that fall due in it go off and the services they start run, then the job scheduler runs each
     * job whose time has come.
     */
    static void timePasses(Duration time) throws Exception {
        setClock();
        long end = ShadowSystem.currentTimeMillis() + time.toMillis();
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        List<JobInfo> due = new ArrayList<>();
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (job.getMinLatencyMillis() <= time.toMillis()) {
                due.add(job);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(time);
        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.triggerAtTime <= end) {
            alarms.fireAlarm(alarm);
        }
        ShadowLooper.idleMainLooper();
        deliverStartedServices();
        for (JobInfo job : due) {
            // A job runs once; what it schedules for later stays pending. The app's jobs read no
            // parameters, so none are made up.
            jobs.cancel(job.getId());
            Class<? extends JobService> cls = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            Robolectric.buildService(cls).create().get().onStartJob(null);
        }
    }

    /**
     * The device's clock shows the host's time, or a later one once time has passed on the device.
     * The app's scheduling classes (robolectric.properties' instrumentedPackages) read it.
     */
    private static void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
