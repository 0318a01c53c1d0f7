/*
 * Drives a phone-to-phone file send from start to end. setUp gives the host an address on a free
 * loopback port and then installs it. Each test has Device.peerReceives set up a peer that accepts
 * or refuses, and connect wires discovery, byte and status listeners before startAsync, so every
 * callback is captured. Status callback names collect in told in arrival order, byte counts sum in
 * sentBytes, and the tests assert on both and on the bytes that reach inbox. The order of calls is
 * discover, connect, send, wait for the end, then finishSend, and tearDown always makes the peer
 * leave.
 */
package com.miui.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import rensafen.api.transmitter.DeviceManipulator;
import rensafen.api.transmitter.FileServer;
import rensafen.api.transmitter.device.xiaomi.FileReceiver;
import rensafen.service.transmitter.SenderProxy;
import rensafen.typedef.receiver.HostInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceTransferTest {
    /** What the sending screen is told, by callback name, in order. */
    private final List<String> told = new CopyOnWriteArrayList<>();
    /**
     * Sum of the second argument of every FileListener callback, taken as a long; the first test
     * expects it to reach the total size of the files sent, 700000 + 1000 = 701000.
     */
    private final AtomicLong sentBytes = new AtomicLong();
    /**
     * Written by the discovery callback and read by the polling lambda in connect; volatile makes
     * that write visible to the thread that polls. It holds the last receiver reported.
     */
    private volatile FileReceiver found;
    /**
     * Source files are written here by files(); the peer writes what it receives into inbox, which
     * the refused test expects never to be created.
     */
    private final File outbox = new File(Device.context().getFilesDir(), "outbox");
    private final File inbox = new File(Device.context().getFilesDir(), "inbox");

    @Before
    public void setUp() throws Exception {
        // An address is only picked when none is set, so a value given to the JVM or set by an
        // earlier test in the same JVM is kept.
        if (System.getProperty("rensafen.ap.address") == null) {
            // Binding port 0 lets the system choose a free loopback port; try-with-resources
            // closes the socket at once, so only its number is kept in the property.
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("rensafen.ap.address", "127.0.0.1:" + free.getLocalPort());
            }
        }
        // Runs after the address property is settled, so the host is installed with it in place.
        Start.installHost();
    }

    @After
    public void tearDown() {
        // The peer leaves after every test, so the next test starts without a receiver.
        Device.peerLeaves();
    }

    /** Opens the sender, finds the receiving phone and connects to it with the files. */
    private SenderProxy connect(List<Uri> files) throws Exception {
        // Each listener comes from Device.listener, whose handler gets the called method and its
        // arguments; all three are set before startAsync so no early callback is lost.
        SenderProxy sender = SenderProxy.getInstance(Device.context(), HostInfo.Type.RENSAFEN);
        sender.setDiscoveryListener(Device.listener(DeviceManipulator.DeviceListener.class, (p, m, args) -> {
            // The first argument of a discovery callback is taken as the receiver; a later report
            // replaces an earlier one.
            found = (FileReceiver) args[0];
            return null;
        }));
        sender.setFileListener(Device.listener(FileServer.FileListener.class, (p, m, args) -> {
            sentBytes.addAndGet((Long) args[1]);
            return null;
        }));
        sender.setDeviceStatusListener(Device.listener(SenderProxy.IDeviceStatusListener.class, (p, m, args) -> {
            // Only the callback's name is kept, in arrival order; the copy-on-write list lets the
            // test thread read it while callbacks append.
            told.add(m.getName());
            return null;
        }));
        sender.startAsync();
        Device.waitFor("a receiving phone", () -> found != null);
        // connect is given the same files and sender name that send gets later; it must return
        // true, and the connection only counts once onConnected has been told.
        assertTrue(sender.connect(found.getDeviceId(), files, "sender"));
        Device.waitFor("connected", () -> told.contains("onConnected"));
        return sender;
    }

    /**
     * Writes one file of random bytes per size into outbox as file<i>.bin and returns their file
     * URIs. Seeding Random with the number of sizes makes the contents repeat for the same call,
     * e.g. files(1000) always writes the same 1000 bytes.
     */
    private List<Uri> files(int... sizes) throws Exception {
        List<Uri> files = new ArrayList<>();
        Random random = new Random(sizes.length);
        for (int i = 0; i < sizes.length; i++) {
            byte[] data = new byte[sizes[i]];
            random.nextBytes(data);
            File file = new File(outbox, "file" + i + ".bin");
            // mkdirs has no effect once outbox exists, so calling it for every file is harmless.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            files.add(Uri.fromFile(file));
        }
        return files;
    }

    /** A phone finds another that receives, connects and sends; the files arrive whole, the sender sees progress and the end. */
    @Test
    public void sendsFilesToAReceivingPhone() throws Exception {
        // true makes the peer accept the send.
        Device.peerReceives(inbox, true);
        // One large and one small file, 701000 bytes in all, which sentBytes must equal at the
        // end.
        List<Uri> files = files(700000, 1000);
        SenderProxy sender = connect(files);

        // The test expects send to return 0 for a request that was taken.
        assertEquals(0, sender.send(found.getDeviceId(), files, "sender"));
        Device.waitFor("the end", () -> told.contains("onSendProcessFinished"));
        // told is copied before finishSend, so callbacks that finishing may add don't change the
        // sequence that is checked.
        List<String> seen = new ArrayList<>(told);
        sender.finishSend();

        for (Uri file : files) {
            // The receiver keeps only the file's name, so each arrival is looked up in inbox by
            // that name.
            File arrived = new File(inbox, new File(file.getPath()).getName());
            assertArrayEquals(Files.readAllBytes(new File(file.getPath()).toPath()), Files.readAllBytes(arrived.toPath()));
        }
        assertEquals(701000, sentBytes.get());
        // Callbacks before onSendRequested, such as onConnected, are skipped; from it on, each of
        // the two files must be told downloading then downloaded, in order, and the process ends
        // exactly once.
        int accepted = seen.indexOf("onSendRequested");
        assertEquals(Arrays.asList("onSendRequested", "onSendFileDownloading", "onSendFileDownloaded",
                "onSendFileDownloading", "onSendFileDownloaded", "onSendProcessFinished"),
                seen.subList(accepted, seen.size()));
    }

    /** Two files of one name from two folders both arrive whole; the second does not overwrite the first. */
    @Test
    public void sendsTwoFilesOfOneName() throws Exception {
        Device.peerReceives(inbox, true);
        List<Uri> files = files(1000, 2000);
        // The second source moves to outbox/other/file0.bin, so both files sent share the name
        // file0.bin.
        File second = new File(outbox, "other/file0.bin");
        second.getParentFile().mkdirs();
        new File(files.get(1).getPath()).renameTo(second);
        files.set(1, Uri.fromFile(second));
        SenderProxy sender = connect(files);

        assertEquals(0, sender.send(found.getDeviceId(), files, "sender"));
        Device.waitFor("the end", () -> told.contains("onSendProcessFinished"));
        sender.finishSend();

        // The first file keeps its name; the second arrives as file0_1.bin, so a clash in inbox is
        // resolved by adding _1 before the extension.
        assertArrayEquals(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), Files.readAllBytes(new File(inbox, "file0.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(inbox, "file0_1.bin").toPath()));
    }

    /** A phone that refuses is reported so; one that then goes away ends the send as failed and disconnected. */
    @Test
    public void refusedAndDroppedReceiverEndsTheSendWithItsError() throws Exception {
        // false makes the peer refuse the send.
        Device.peerReceives(inbox, false);
        List<Uri> files = files(1000);
        SenderProxy sender = connect(files);

        assertEquals(0, sender.send(found.getDeviceId(), files, "sender"));
        Device.waitFor("refused", () -> told.contains("onSendRejected"));
        // The peer leaves after refusing; the sender must then report both a failed file and the
        // disconnection.
        Device.peerLeaves();
        Device.waitFor("failed", () -> told.contains("onSendFileFailed") && told.contains("onDisConnected"));
        sender.finishSend();

        // No download progress was ever told and inbox was never created, so nothing was written;
        // the message lists every callback if this fails.
        assertTrue(told.toString(), !told.contains("onSendFileDownloading") && !inbox.exists());
    }
}
