package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.miui.milk.model.SyncRootProtos.SyncRoot;
import com.miui.milk.ui.CloudBackupMain;
import com.miui.milk.ui.ProgressResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MilkSyncTest {
    private static final long DATE = 1700000000000L;

    /** Starts the cloud backup screen, picks "back up now" with every item ticked, and waits for the result page. */
    static Activity backUpFromCloudScreen() throws Exception {
        Activity main = Start.launch(CloudBackupMain.class.getName(), null);
        Device.click(main.findViewById(R.id.backup_now));
        Activity select = Device.nextActivity(main);
        Device.click(select.findViewById(R.id.nextButton));
        return result(Device.nextActivity(select));
    }

    /** The result page that the progress page opens once its task has ended. */
    static Activity result(Activity progress) throws Exception {
        // The progress page looks at its task every half second.
        Device.waitFor("task done", () -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return Shadows.shadowOf(progress).peekNextStartedActivity() != null;
        });
        Activity result = Device.nextActivity(progress);
        assertTrue(result instanceof ProgressResultActivity);
        return result;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Job 18: a cloud backup sends the phone's contacts, messages, calls and notes to the account. */
    @Test
    public void backupSendsContactsMessagesCallsAndNotes() throws Exception {
        Device.signInCloud("ann");
        Device.addContact("Bob", "Stone", "5550101");
        Device.addMessageCallAndNote("5550101", "see you at noon", DATE);

        Activity result = backUpFromCloudScreen();
        assertEquals("BackupSucceed", text(result, R.id.task_result_title));
        SyncRoot stored = Start.milkServer().stored("ann");
        assertEquals("Stone", stored.getAddressBook().getContact(0).getName(0).getFamilyName());
        assertEquals("5550101", stored.getAddressBook().getContact(0).getPhone(0).getValue());
        assertEquals("see you at noon", stored.getMmsSms().getSms(0).getBody());
        assertEquals(DATE, stored.getCalllog().getCallList().get(0).getDate());
        assertEquals("see you at noon", stored.getNote().getNoteList().get(0).getSnippet());
    }
}
