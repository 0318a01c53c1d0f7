/*
 * Plays a phone-to-phone transfer on one machine. The receiver page's code is rendered, decoded
 * with ZXing and checked field by field. The test then takes the receiving phone's place, starting
 * a BRFileServer on the port the code names and keeping what arrives with PcTransferTest.Computer.
 * The sending path runs from TransMainActivity through the scan page, which is fed the same bitmap
 * through the camera, to the select page and TransActivity. The backup archive and its descriptor
 * must then arrive whole.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miui.backup.net.BRFileServer;
import com.miui.backup.ui.ShowQRCodeActivity;
import com.miui.backup.ui.TransActivity;
import com.miui.backup.ui.TransMainActivity;
import com.miui.backup.ui.TransSelectActivity;
import com.miui.backup.utils.CheckTarIntegrityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native graphics is needed so the code's bitmap holds real pixels the QR reader can decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneTransferTest {

    /**
     * The receiving phone's page shows a code with its address, free space, file port and
     * version; the sending phone's camera reads that code, its service connects to the phone
     * there, and the app picked on the select page arrives on that phone whole.
     */
    @Test
    public void pickedAppArrivesAtThePhoneOfTheScannedCode() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        Device.agreedBefore();
        Activity main = Start.launch(TransMainActivity.class.getName(), null);
        Device.click(main.findViewById(R.id.btn_receiver));
        ActivityController<ShowQRCodeActivity> receiver = Robolectric.buildActivity(ShowQRCodeActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        ImageView image = receiver.get().findViewById(R.id.img_qrcode);
        // The code is drawn after the page is set up, so the test waits until the image view has a
        // drawable.
        Device.waitFor("code", () -> image.getDrawable() != null);
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The pixels are copied row by row into the ARGB int array that RGBLuminanceSource takes.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        Matcher fields = Pattern.compile("TransDeviceInfo:ID:127\\.0\\.0\\.1;STORAGE:(\\d+);SP:(\\d+);V:(\\d+);")
                .matcher(text);
        assertTrue(text, fields.matches());
        // Group 1 must equal the free space SysUtils reports, and group 3 the app's own
        // versionCode; group 2 is kept for the port below.
        assertEquals(SysUtils.getAvailableStorageSpace(), Long.parseLong(fields.group(1)));
        assertEquals(Device.context().getPackageManager().getPackageInfo(Device.context().getPackageName(), 0)
                .versionCode, Integer.parseInt(fields.group(3)));

        // The receiving phone is the other one from here on: the test plays it at that address.
        receiver.get().onBackPressed();
        // Going back returns to the main page, and the receiver page is torn down before the test
        // plays the other phone.
        main = Device.nextActivity(receiver.get());
        receiver.pause().stop().destroy();
        PcTransferTest.Computer phone = new PcTransferTest.Computer();
        BRFileServer other = new BRFileServer(phone);
        // start(port) is polled until it succeeds, since the port may still be held while the
        // receiver page's side shuts down.
        Device.waitFor("the other phone's file port", () -> other.start(Integer.parseInt(fields.group(2))));
        try {
            Device.click(main.findViewById(R.id.btn_sender));
            Activity scan = Device.nextActivity(main);
            // The scan page sees, through its camera preview, the same bitmap the receiver showed.
            Start.cameraSees(scan.findViewById(R.id.sfv_preview_view), code);
            // The scan is over once the scan page starts its next activity, after connecting to
            // the port in the code.
            Device.waitFor("connection", () -> Shadows.shadowOf(scan).peekNextStartedActivity() != null);
            Activity select = Device.nextActivity(scan);
            assertTrue(String.valueOf(select), select instanceof TransSelectActivity);
            View action = select.findViewById(R.id.data_action);
            // The action is clicked only after it becomes enabled.
            Device.waitFor("sizes", action::isEnabled);
            Device.click(action);
            assertTrue(Device.nextActivity(select) instanceof TransActivity);

            String bak = "com.example.notes(com.example.notes).bak";
            // The archive and the descriptor arrive as separate files, so both must be present
            // before checking.
            Device.waitFor("backup on the other phone", () -> phone.received.containsKey(bak)
                    && phone.received.containsKey("descript.xml"));
            CheckTarIntegrityUtils.check(phone.received.get(bak).getPath(), null);
            String descriptor = new String(Files.readAllBytes(phone.received.get("descript.xml").toPath()), "UTF-8");
            assertTrue(descriptor, descriptor.contains("com.example.notes"));
        } finally {
            // Stopping the other phone's host in finally frees the port for later tests.
            other.stop();
        }
    }
}
