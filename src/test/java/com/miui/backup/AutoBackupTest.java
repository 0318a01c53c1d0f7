/*
 * Drives the auto-backup settings through their UI, then moves time forward to check what the
 * scheduled job and the alarm do. setAutoBackup turns the switch on, ticks weekdays, picks a time
 * and chooses one app through the chooser activities. pickTime and tickAndConfirm act on the
 * latest dialog, and find locates views inside it. The tests read the pending job's latency and
 * the scheduled alarms, advance time with Start.timePasses, and wait for a backup folder with its
 * descriptor to appear, or check that none does.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.miui.backup.auto.AutoBackupReceiver;
import com.miui.backup.auto.AutoBackupService;
import com.miui.backup.service.BRService;
import com.miui.backup.settings.MoreSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {

    /** Ticks the items of the dialog's list and presses its positive button. */
    static void tickAndConfirm(int... items) {
        // This acts on whatever dialog opened last, so the preference tap that opens the dialog
        // must come right before the call.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int item : items) {
            // Each click gets a freshly built row view, and the position is passed as both
            // position and id.
            list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the confirmed choice be handled before the
        // next step.
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View view, Class<T> cls) {
        // The search is depth-first and pre-order: the view itself is tested first, then each
        // child in turn, and the first match wins. A view that is not a group and does not match
        // returns null.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** In MoreSettings: auto backup on, on the days and at the time of `at`, with the app as its item. */
    static Activity setAutoBackup(String app, Calendar... at) throws Exception {
        Device.agreedBefore();
        Activity settings = Start.launch(MoreSettingsActivity.class.getName(), null);
        Device.tapPreference(settings, "local_auto_backup");
        Device.tapPreference(settings, "local_auto_backup_date");
        int[] days = new int[at.length];
        for (int i = 0; i < at.length; i++) {
            // Calendar numbers Sunday 1 through Saturday 7. (d + 5) % 7 turns Monday (2) into item
            // 0 and Sunday (1) into item 6, so the dialog's list is taken to begin with Monday.
            days[i] = (at[i].get(Calendar.DAY_OF_WEEK) + 5) % 7;
        }
        tickAndConfirm(days);
        // Only the first Calendar's hour and minute are used, so every chosen day shares one time.
        pickTime(settings, at[0].get(Calendar.HOUR_OF_DAY), at[0].get(Calendar.MINUTE));

        Device.tapPreference(settings, "local_auto_backup_choose");
        Activity choose = Device.nextActivity(settings);
        Device.tapPreference(choose, "auto_backup_userapp");
        Activity detail = Device.nextActivity(choose);
        ListView items = detail.findViewById(R.id.data_detail_list);
        for (int i = 0; i < items.getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            // A row is clicked when any text collected from it equals app. If several rows match,
            // all of them are clicked.
            if (Start.texts(row, new ArrayList<>()).contains(app)) {
                items.performItemClick(row, i, i);
            }
        }
        Device.click(detail.findViewById(R.id.data_detail_action));
        // Hands the detail activity's result code and intent to the chooser as an activity result.
        Shadows.shadowOf(choose).receiveResult(detail.getIntent(), Shadows.shadowOf(detail).getResultCode(),
                Shadows.shadowOf(detail).getResultIntent());
        return settings;
    }

    static void pickTime(Activity settings, int hour, int minute) {
        Device.tapPreference(settings, "local_auto_backup_time");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Tomorrow at 10:30. */
    static Calendar tomorrow() {
        // This uses the current time in the default time zone. Seconds and milliseconds are zeroed
        // so the value equals the alarm trigger time exactly.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    static void requestAlarm() {
        // The explicit class sends the broadcast straight to AutoBackupReceiver, and the looper
        // then runs so its handling finishes before any assertion.
        Device.context().sendBroadcast(new Intent(AutoBackupReceiver.ACTION_AUTO_BACKUP_REQUEST)
                .setClass(Device.context(), AutoBackupReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The auto backup set in MoreSettings for two days runs as a scheduled job on the first
     * and backs the chosen app up, and then waits for the second; the receiver's request sets its
     * alarm for the second day, which backs it up when it goes off.
     */
    @Test
    public void scheduledAutoBackupBacksUpChosenApp() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        Device.delete(Customization.BACKUP_BASE_DIR);
        Calendar at = tomorrow();
        Calendar second = (Calendar) at.clone();
        // second lies three days from now at 10:30, two days after at.
        second.add(Calendar.DAY_OF_YEAR, 2);
        Activity settings = setAutoBackup("com.example.notes", at, second);
        JobScheduler jobs = Device.context().getSystemService(JobScheduler.class);
        long latency = jobs.getPendingJob(AutoBackupService.JOB_ID_AUTO_BACKUP).getMinLatencyMillis();
        // If the test runs at 09:30, the latency until tomorrow 10:30 is about 25 h, or 90,000,000
        // ms, and it must match within 60,000 ms.
        assertEquals(at.getTimeInMillis() - System.currentTimeMillis(), latency, 60000);

        File dir = Customization.BACKUP_BASE_DIR;
        // Two hours past the job's start leaves room for the backup to run, so the clock then
        // stands at 12:30 on the first day.
        Start.timePasses(Duration.ofMillis(latency).plusHours(2));
        waitForBackup(dir);
        // waitForBackup has confirmed that the folder holds exactly one entry.
        File backup = dir.listFiles()[0];
        String descriptor = new String(Files.readAllBytes(new File(backup, "descript.xml").toPath()), "UTF-8");
        assertTrue(descriptor, descriptor.contains("<packageName>com.example.notes</packageName>"));
        // Having run on the first day, the job waits for the second.
        long next = jobs.getPendingJob(AutoBackupService.JOB_ID_AUTO_BACKUP).getMinLatencyMillis();
        // From 12:30 on the first day to 10:30 two days later is 48 h − 2 h = 46 h, checked within
        // two minutes.
        assertEquals(Duration.ofDays(2).minusHours(2).toMillis(), next, 120000);

        // The request sets the alarm for 10:30 on the second day; the time put to 11:30 then moves
        // only the job.
        requestAlarm();
        // The alarm is due exactly at second, 10:30, because the seconds and milliseconds were
        // zeroed.
        assertEquals(second.getTimeInMillis(), Shadows.shadowOf(Device.context().getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().triggerAtTime);
        pickTime(settings, 11, 30);
        // Deleting the first backup empties the folder again, because waitForBackup wants exactly
        // one entry.
        Device.delete(backup);
        // next still measures to 10:30, so the clock stops at 11:00 on the second day. That is
        // past the alarm but before the job moved to 11:30, so this backup comes from the alarm.
        Start.timePasses(Duration.ofMillis(next).plusMinutes(30));
        waitForBackup(dir);
        // The job was not yet due at 11:00, so it is still pending.
        assertNotNull(jobs.getPendingJob(AutoBackupService.JOB_ID_AUTO_BACKUP));
        // Having gone off, the receiver set its alarm again for the next chosen day.
        assertTrue(alarms().contains(AutoBackupReceiver.ACTION_AUTO_BACKUP_TIME_UP));
    }

    /** The actions of the alarms that are set. */
    static List<String> alarms() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(
                Device.context().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each alarm's PendingIntent is traced back to the intent it was made from, so alarms
            // are told apart by action.
            actions.add(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    static void waitForBackup(File dir) throws Exception {
        // Besides one folder with its descriptor, this waits until
        // BRService.isServiceWorkingFromPreference reports false, so the backup has ended and not
        // just started.
        Device.waitFor("a backup", () -> dir.exists() && dir.list().length == 1
                && new File(dir.listFiles()[0], "descript.xml").exists()
                && !BRService.isServiceWorkingFromPreference(Device.context()));
    }

    /** With the switch turned off again, no job and no alarm is set, and no backup is made. */
    @Test
    public void switchedOffAutoBackupSchedulesNothing() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        Device.delete(Customization.BACKUP_BASE_DIR);
        Activity settings = setAutoBackup("com.example.notes", tomorrow());
        // Tapping the switch a second time turns auto backup off.
        Device.tapPreference(settings, "local_auto_backup");
        // The request comes after the switch-off, so it must set no alarm.
        requestAlarm();
        assertTrue(Device.context().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertTrue(alarms().isEmpty());
        // Eight days cover every weekday, including the chosen one.
        Start.timePasses(Duration.ofDays(8));
        // Runs any services started during those days, so any backup they would make happens
        // before the check.
        Start.deliverStartedServices();
        // The check passes when the folder is absent or empty.
        assertFalse(Customization.BACKUP_BASE_DIR.exists() && Customization.BACKUP_BASE_DIR.list().length > 0);
    }
}
