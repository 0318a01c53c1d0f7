package com.miui.backup;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.backup.IBackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.securitycenter.PermissionDeclareActivity;
import com.xiaomi.dist.file.client.core.DistFileClientService;

import miui.app.backup.SystemBackupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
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
        ShadowServiceManager.addBinderService(Context.BACKUP_SERVICE, IBackupManager.class, new SystemBackupManager());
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
            if (Shadows.shadowOf(service.getValue().get()).isStoppedBySelf()) {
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
        }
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
