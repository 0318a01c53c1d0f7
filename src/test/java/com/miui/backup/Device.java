package com.miui.backup;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What the tests put on the device and how they drive it, as a person would. */
final class Device {
    private Device() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a user app with an APK and one data file. */
    static PackageInfo installApp(String pkg, String data) throws IOException {
        File root = new File(context().getCacheDir().getParentFile().getParentFile(), pkg);
        File apk = write(new File(root, "base.apk"), "apk of " + pkg);
        write(new File(root, "data/files/state.txt"), data);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.dataDir = new File(root, "data").getPath();
        info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 1000);
        Shadows.shadowOf(context().getPackageManager()).installPackage(info);
        return info;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** The user has agreed to the permission page and allowed access to all files before. */
    static void agreedBefore() {
        context().getSharedPreferences("permission_pref", Context.MODE_PRIVATE).edit()
                .putInt("permission_code", 1).commit();
        Shadows.shadowOf(context().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }

    /** Runs the main looper until the condition holds, letting background work go on. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            Start.deliverStartedServices();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Taps the view; taps come apart as a person's do, so no double-tap guard drops one. */
    static void click(View view) throws InterruptedException {
        Thread.sleep(600);
        view.performClick();
        // A frame passes, so what the tap changed is laid out.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the action bar's tab that shows the text. */
    static void tapTab(Activity activity, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(androidx.appcompat.R.id.action_bar_container)
                .findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                while (!view.isClickable()) {
                    view = (View) view.getParent();
                }
                click(view);
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /** Presses the positive button of the dialog on top. */
    static void confirmDialog() throws InterruptedException {
        Thread.sleep(600);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Backs up what the home screen's Backup tab offers, through the security notice that comes
     * once; returns the progress page.
     */
    static Activity backUpFromBackupTab(Activity home) throws Exception {
        tapTab(home, "Backup");
        View root = home.getWindow().getDecorView();
        waitFor("backup items", () -> root.findViewById(R.id.action_button).isEnabled());
        click(root.findViewById(R.id.action_button));
        confirmDialog();
        // The security notice comes once; after it the backup is asked for again.
        confirmDialog();
        click(root.findViewById(R.id.action_button));
        confirmDialog();
        Activity progress = nextActivity(home);
        if (!(progress instanceof com.miui.backup.activity.ProgressPageActivity)) {
            throw new AssertionError("no progress page: " + progress);
        }
        return progress;
    }

    /** The page that the activity opened, shown. */
    static Activity nextActivity(Activity from) throws Exception {
        return Start.follow(from);
    }
}
