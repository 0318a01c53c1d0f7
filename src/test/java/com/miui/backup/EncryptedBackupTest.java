/*
 * Checks encrypted backups. Encryption is turned on through EnableEncryptActivity while an account
 * is signed in to the shadow AccountManager, and EncryptPassword then holds the primary password
 * used to write and read AES zip item files. The first test zips a file directly with BackupCmd's
 * encrypter and opens it with SysUtils. The second runs a full local backup and restore through
 * LocalBackupTest's helpers while swapping the signed-in account. The last checks
 * CheckTarIntegrityUtils against a whole and a cut .bak.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.miui.backup.utils.CheckTarIntegrityUtils;
import com.miui.backup.winzipaes.EncryptPassword;
import com.miui.backup.winzipaes.EnableEncryptActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EncryptedBackupTest {

    /**
     * Once encryption is enabled for the signed-in account and a password is set, item files
     * are AES zips that open with that password and not with another.
     */
    @Test
    public void encryptedItemZipOpensOnlyWithItsPassword() throws Exception {
        Context context = Device.context();
        // The account is added before the enable screen is built, since encryption is enabled for
        // the signed-in account.
        Shadows.shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.xiaomi"));
        Activity enable = Robolectric.buildActivity(EnableEncryptActivity.class).setup().get();
        Device.click(enable.findViewById(R.id.enable_encrypt));
        assertTrue(EncryptPassword.isEnableEncrypt(context));
        // Every later encrypt and decrypt in this test reads the password stored here.
        EncryptPassword.setPrimaryPassword(context, "right horse");

        File dir = new File(context.getFilesDir(), "backup");
        File item = Device.write(new File(context.getCacheDir(), "notes.db"), "my notes");
        File bak = new File(dir, "notes.bak");
        // The backup folder must exist before the encrypter opens the .bak inside it.
        dir.mkdirs();
        BackupCmd.TempFileAesZipFileEncrypter zip = new BackupCmd.TempFileAesZipFileEncrypter(bak);
        // The entry name notes.db is the name decryptAesZipFile writes back under out, so the text
        // is read from out/notes.db.
        zip.add(item, "notes.db", EncryptPassword.getPrimaryPassword(context));
        // Closing finishes the zip; it must be complete before it is decrypted.
        zip.close();

        File out = new File(context.getCacheDir(), "out");
        // No password is passed: the call uses the one EncryptPassword holds, which is why storing
        // a different one below makes the next call fail.
        SysUtils.decryptAesZipFile(context, out, bak);
        assertEquals("my notes", new String(Files.readAllBytes(new File(out, "notes.db").toPath()), "UTF-8"));

        EncryptPassword.setPrimaryPassword(context, "wrong horse");
        // Any exception counts as a refusal; reaching fail means the wrong password opened the
        // backup.
        try {
            SysUtils.decryptAesZipFile(context, new File(context.getCacheDir(), "out2"), bak);
            fail("a wrong password opened the backup");
        } catch (Exception expected) {
        }
    }

    /**
     * With encryption on for the signed-in account, a local backup's item file opens with the
     * password that the account keeps for it, restore takes that password, and a wrong one is refused.
     */
    @Test
    public void encryptedLocalBackupRestoresWithTheAccountsPassword() throws Exception {
        Context context = Device.context();
        Account user = new Account("user@example.com", "com.xiaomi");
        Shadows.shadowOf(AccountManager.get(context)).addAccount(user);
        // Every sign-in in this test also sets the micloud token, which backup and restore run
        // with.
        AccountManager.get(context).setAuthToken(user, "micloud", "token,security");
        Activity enable = Robolectric.buildActivity(EnableEncryptActivity.class).setup().get();
        Device.click(enable.findViewById(R.id.enable_encrypt));
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        // Runs a whole local backup with encryption on and returns its folder.
        File backup = LocalBackupTest.backUpFromBackupTab();
        File bak = new File(backup, "com.example.notes(com.example.notes).bak");
        try {
            // The .bak must not open with another password; CheckTarIntegrityUtils reports that as
            // an IOException.
            CheckTarIntegrityUtils.check(bak.getPath(), "wrong");
            fail("a wrong password opened the backup");
        } catch (IOException expected) {
        }
        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        // With the app's data file gone, it exists again only if a restore succeeds.
        assertTrue(data.delete());

        // Another user's key can't open the backup's password: the restore is refused.
        Account other = new Account("other@example.com", "com.xiaomi");
        // All accounts are removed first, so the other account is the only one signed in.
        Shadows.shadowOf(AccountManager.get(context)).removeAllAccounts();
        Shadows.shadowOf(AccountManager.get(context)).addAccount(other);
        AccountManager.get(context).setAuthToken(other, "micloud", "token,security");
        Activity refused = LocalBackupTest.startRestoreFromRestoreTab(Start.launch(null, null));
        // The refused restore ends on the failed title, with the encrypting error as summary and
        // Exit shown.
        assertEquals(refused.getString(R.string.restore_failed),
                LocalBackupTest.endOf(refused).getText().toString());
        assertEquals(refused.getString(R.string.summary_err_restore_encrypting),
                ((TextView) refused.findViewById(R.id.progress_summary)).getText().toString());
        assertTrue(refused.findViewById(R.id.button_exit).isShown());
        // The refused restore did not put the data back.
        assertFalse(data.exists());

        // Signing the first account back in lets the same backup restore.
        Shadows.shadowOf(AccountManager.get(context)).removeAllAccounts();
        Shadows.shadowOf(AccountManager.get(context)).addAccount(user);
        AccountManager.get(context).setAuthToken(user, "micloud", "token,security");
        LocalBackupTest.assertFinished(LocalBackupTest.startRestoreFromRestoreTab(Start.launch(null, null)));
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    /** The integrity check passes a .bak as the backup wrote it and refuses a cut one. */
    @Test
    public void integrityCheckTellsSoundBakFromBrokenOne() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        File bak = new File(LocalBackupTest.backUpFromBackupTab(), "com.example.notes(com.example.notes).bak");
        // With null as the password, the check of the .bak as written must pass without throwing.
        CheckTarIntegrityUtils.check(bak.getPath(), null);

        try (RandomAccessFile file = new RandomAccessFile(bak, "rw")) {
            // Cutting the last 100 bytes leaves the archive short, which the check must refuse
            // with an IOException.
            file.setLength(file.length() - 100);
        }
        try {
            CheckTarIntegrityUtils.check(bak.getPath(), null);
            fail("a cut backup passed the check");
        } catch (IOException expected) {
        }
    }
}
