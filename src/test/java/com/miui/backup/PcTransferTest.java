/*
 * Runs the phone's backup-to-computer path end to end under Robolectric. linkedComputer binds the
 * phone's ITransFileService and points it at a BRFileServer on the loopback. The Computer listener
 * plays the computer: it moves each fully received file out of its cache path into one folder.
 * Tests drive size prediction, backups started through BRService, a cancel followed by an
 * acceptDevice reconnect, and a single sent file, then poll with Device.waitFor until files,
 * listener events or notifications appear. Each test stops the host or closes the client in
 * finally, so its port is freed whatever the outcome.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.miui.backup.data.SelectionSetItem;
import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.local.LocalHomeActivity;
import com.miui.backup.net.BRFile;
import com.miui.backup.net.BRFileChannelListener;
import com.miui.backup.net.BRFileClient;
import com.miui.backup.net.BRFileServer;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.service.ITransFileService;
import com.miui.backup.service.ITransFileServiceListenerAdapter;
import com.miui.backup.service.TransSizeProgressItem;
import com.miui.backup.utils.CheckTarIntegrityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class PcTransferTest {

    /** The computer's end: a file host that keeps each file that arrives whole. */
    static class Computer implements BRFileChannelListener {
        /**
         * The folder under the app's cache where whole files end up; onReceiveSuccess creates it
         * on the first file received.
         */
        final File dir = new File(Device.context().getCacheDir(), "computer");
        /**
         * Keyed by bare file name, so two files with the same name in different folders share one
         * entry. It is concurrent because the file host calls back on its own threads while the
         * test thread polls.
         */
        final Map<String, File> received = new ConcurrentHashMap<>();
        /** The totals that each step of a file's progress is told against. */
        final List<Long> progressTotals = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onReceiveSuccess(BRFile file) {
            // Only the last segment of the sender's path is kept, which is why tests look files up
            // by names such as "descript.xml".
            File kept = new File(dir, new File(file.getPath()).getName());
            dir.mkdirs();
            // A file counts as received only if the move from its cache path succeeds. If renameTo
            // fails, nothing is recorded and a wait on that name never sees it.
            if (new File(file.getCachePath()).renameTo(kept)) {
                received.put(kept.getName(), kept);
            }
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onSendSuccess(File file) {
        }

        @Override
        public void onSendFailure(File file) {
        }

        @Override
        public void onSendProgress(File file, long sentBytes) {
        }

        @Override
        public void onReceiveStart(BRFile file) {
        }

        @Override
        public void onReceiveFailure(int code, BRFile file) {
        }

        @Override
        public void onReceiveProgress(BRFile file, long finishedBytes, long totalBytes) {
            // Only the total is recorded, so a test can check that every step reported the same
            // full length; finishedBytes is not kept.
            progressTotals.add(totalBytes);
        }
    }

    /**
     * The computer page's steps lead to the local backup; over the ADB link the phone
     * predicts the app's sizes from its files and sends its backup to the computer, which gets
     * every file whole, while the transfer's listener hears each file's progress and end.
     */
    @Test
    public void computerReceivesThePhonesBackupWhole() throws Exception {
        // The app's data is the text "my notes", so its predicted data size is expected to be that
        // string's length, 8.
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Device.agreedBefore();
        // With no class given, the action alone is resolved by the package manager to the computer
        // page's activity.
        Activity page = Start.launch(null, "miui.intent.backup.PC_HOME_ACTIVITY");
        TextView step = page.findViewById(R.id.pc_backup_content1);
        Spanned text = (Spanned) step.getText();
        // Clicking the first clickable span of the step's text plays the user tapping its link.
        // The page must then start LocalHomeActivity with extra_is_backup set to true.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(step);
        Intent local = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(LocalHomeActivity.class.getName(), local.getComponent().getClassName());
        assertTrue(local.getBooleanExtra("extra_is_backup", false));

        Computer computer = new Computer();
        BRFileServer host = new BRFileServer(computer);
        // start() must succeed before the phone links, since linkedComputer connects to the port
        // the host holds.
        assertTrue(host.start());
        try {
            ITransFileService phone = linkedComputer(host);
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            // The listener is registered before prepareTransItemsSize, so the onPredictSizeDone
            // event cannot be missed.
            phone.registerTransFileServiceListener(new ITransFileServiceListenerAdapter() {
                @Override
                public void onTransFileProgressChange(int state, int err, String localPath, String remotePath,
                        long done, long size) {
                    // Each event is logged as "state name done/size", for example "3 x.bak
                    // 1024/1024", so a later wait can match a file's last step as a plain string.
                    events.add(state + " " + new File(localPath).getName() + " " + done + "/" + size);
                }

                @Override
                public void onPredictSizeDone() {
                    events.add("sizes");
                }
            });
            phone.prepareTransItemsSize();
            Device.waitFor("size prediction", () -> events.contains("sizes"));
            // Predicted sizes are read only after the "sizes" event. The APK size must equal the
            // length of the file at the app's sourceDir.
            assertEquals("my notes".length(), phone.getPredictedDataSize(app.packageName));
            assertEquals(new File(app.applicationInfo.sourceDir).length(), phone.getPredictedApkSize(app.packageName));

            startTransferBackup(app.packageName);
            // The archive name has the form package(package).bak; the computer's map keys it by
            // this bare name.
            String bak = "com.example.notes(com.example.notes).bak";
            Device.waitFor("backup on the computer", () -> computer.received.containsKey(bak));
            assertTrue(computer.received.containsKey("descript.xml"));
            // The kept archive is checked with CheckTarIntegrityUtils before its length is used
            // below.
            CheckTarIntegrityUtils.check(computer.received.get(bak).getPath(), null);
            long size = computer.received.get(bak).length();
            // The phone's listener must report state 3 with done and size both equal to the kept
            // file's length, as in "3 com.example.notes(com.example.notes).bak 5120/5120". The
            // wait is needed because this event may come after the file itself has arrived.
            Device.waitFor("end of the backup's file", () -> events.contains("3 " + bak + " " + size + "/" + size));
            String descriptor = new String(Files.readAllBytes(computer.received.get("descript.xml").toPath()), "UTF-8");
            assertTrue(descriptor, descriptor.contains(app.packageName));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            host.stop();
        }
    }

    /**
     * The size prediction over the ADB link reports to the computer the size of each kind of
     * media (images, audio, video, documents) under its own key.
     */
    @Test
    public void sizePredictionReportsEachKindOfMedia() throws Exception {
        Device.agreedBefore();
        // No page is launched here, so installHost is called directly to set up the device that
        // launch would otherwise prepare.
        Start.installHost();
        BRFileServer host = new BRFileServer(new Computer());
        assertTrue(host.start());
        try {
            ITransFileService phone = linkedComputer(host);
            // The set is concurrent because the callback may run on a thread other than the
            // polling test thread.
            Set<String> kinds = ConcurrentHashMap.newKeySet();
            phone.registerTransFileServiceListener(new ITransFileServiceListenerAdapter() {
                @Override
                public void onMediaSizeGot(List<TransSizeProgressItem> items) {
                    for (TransSizeProgressItem item : items) {
                        // Only items with a null mCurFileTitle are taken, as per-kind totals;
                        // items that name a file are skipped.
                        if (item.mCurFileTitle == null) {
                            kinds.add(item.mCurPkg);
                        }
                    }
                }
            });
            phone.prepareTransItemsSize();
            // Passes once all four keys have appeared, in any order and across any number of
            // callbacks.
            Device.waitFor("each kind's size", () -> kinds.containsAll(Arrays.asList(
                    "files_for_backup_5", "files_for_backup_6", "files_for_backup_7", "files_for_backup_8")));
        } finally {
            host.stop();
        }
    }

    /**
     * After a cancel, the transfer that the computer's link carried is cancelled, then the
     * phone waits for the computer (acceptDevice), which connects to it; the next transfer backup
     * sends every file whole and ends with its finish notice.
     */
    @Test
    public void transferAfterACancelOverTheComputersLinkSendsWhole() throws Exception {
        String[] apps = {"com.example.notes", "com.example.shop"};
        Device.installApp(apps[0], "my notes");
        Device.installApp(apps[1], "my list");
        Device.agreedBefore();
        Start.installHost();
        BRFileServer host = new BRFileServer(new Computer());
        assertTrue(host.start());
        ITransFileService phone = linkedComputer(host);
        // The first link is made, then aborted, and its host stopped, so the later transfer runs
        // after a cancel over a link that no longer exists.
        phone.abortTrans();
        host.stop();

        int port;
        // Opening and closing a socket on port 0 yields a port the system has left free, which the
        // phone is then told to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TransDeviceInfo link = new TransDeviceInfo();
        // Same connectionType as connectComputer uses for the computer's link.
        link.connectionType = 1;
        link.serverPort = port;
        phone.acceptDevice(link);
        Computer computer = new Computer();
        BRFileClient client = new BRFileClient(computer);
        // Connecting is polled until it succeeds, as the phone may not be listening yet when
        // acceptDevice returns.
        Device.waitFor("computer connects", () -> client.connect("localhost", port));
        try {
            Device.waitFor("ADB link", () -> isConnected(phone));
            // Prediction is requested before the backup starts, in the same order as the first
            // test.
            phone.prepareTransItemsSize();
            startTransferBackup(apps);
            NotificationManager nm = Device.context().getSystemService(NotificationManager.class);
            // The finish notice, looked up by BRService.NOTIFICATION_ID_FINISH, marks the end of
            // the whole transfer. This lets the archives be checked without a wait for each file.
            Device.waitFor("finish notice", () -> Shadows.shadowOf(nm).getNotification(BRService.NOTIFICATION_ID_FINISH) != null);
            assertEquals(Device.context().getString(R.string.notif_trans_sending_completed), Shadows.shadowOf(
                    Shadows.shadowOf(nm).getNotification(BRService.NOTIFICATION_ID_FINISH)).getContentTitle());
            for (String app : apps) {
                // Each app's archive must be there; a missing one makes get return null and the
                // test fails.
                CheckTarIntegrityUtils.check(computer.received.get(app + "(" + app + ").bak").getPath(), null);
            }
            assertTrue(computer.received.containsKey("descript.xml"));
        } finally {
            // Closing the client in finally releases the connection to the phone even when an
            // assertion fails.
            client.close();
        }
    }

    /**
     * Over the ADB link, a file that the phone is asked to send reaches the computer whole in several
     * chunks, and the computer's file host tells each step of it against the file's length.
     */
    @Test
    public void computerHearsProgressOfAFileAgainstItsLength() throws Exception {
        Device.agreedBefore();
        Start.installHost();
        Computer computer = new Computer();
        BRFileServer host = new BRFileServer(computer);
        assertTrue(host.start());
        try {
            ITransFileService phone = linkedComputer(host);
            // The buffer is 1 MiB of bytes i % 251. A period that is not a power of two means a
            // chunk written at the wrong offset would not compare equal below.
            byte[] body = new byte[1024 * 1024];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) (i % 251);
            }
            File photo = new File(Device.context().getCacheDir(), "photo.jpg");
            Files.write(photo.toPath(), body);
            // addSendingFile sends the file straight over the link, with no backup involved. The
            // computer keeps it as photo.jpg.
            phone.addSendingFile(photo.getPath());
            Device.waitFor("file on the computer", () -> computer.received.containsKey("photo.jpg"));
            assertTrue(Arrays.equals(body, Files.readAllBytes(computer.received.get("photo.jpg").toPath())));
            // There must be at least one progress step, and each step's total must be the full
            // 1048576 bytes rather than a chunk's size.
            assertFalse(computer.progressTotals.isEmpty());
            // The list is copied first, since the host's threads may still add to it during the
            // iteration.
            for (long total : new ArrayList<>(computer.progressTotals)) {
                assertEquals(body.length, total);
            }
        } finally {
            host.stop();
        }
    }

    /** Backs the apps' data up (feature 102) as a transfer to the linked computer. */
    static void startTransferBackup(String... packages) {
        // Each package becomes one user-app BRItem, so every caller of this helper starts the same
        // kind of backup with the same arguments.
        ArrayList<BRItem> items = new ArrayList<>();
        for (String pkg : packages) {
            BRItem item = new BRItem(SelectionSetItem.TYPE_USERAPP);
            item.packageName = pkg;
            item.feature = 102;
            items.add(item);
        }
        // The items go to BRService with the arguments as written; no result is awaited here, so
        // callers wait on files or notices.
        BRService.startBackupCommand(Device.context(), items, false, false, 3, -1);
    }

    /** Has the phone connect to the computer's file host over the ADB link, and waits until it is linked. */
    static ITransFileService linkedComputer(BRFileServer host) throws Exception {
        // connectComputer binds TransFileService and has it connect to the host's port on the
        // loopback.
        ITransFileService phone = Start.connectComputer(host.getPort());
        // Returning before the link is up would let callers send before the phone is connected.
        Device.waitFor("ADB link", () -> isConnected(phone));
        return phone;
    }

    /**
     * Wraps the checked remote call for use inside waitFor lambdas; any failure becomes an
     * AssertionError that ends the test.
     */
    static boolean isConnected(ITransFileService phone) {
        try {
            return phone.isConnectedToRemote();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
