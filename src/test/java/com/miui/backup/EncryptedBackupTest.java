package com.miui.backup;

import static org.junit.Assert.fail;

import com.miui.backup.utils.CheckTarIntegrityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class EncryptedBackupTest {

    /** Job 13: the integrity check passes a .bak as the backup wrote it and refuses a cut one. */
    @Test
    public void integrityCheckTellsSoundBakFromBrokenOne() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        File bak = new File(LocalBackupTest.backUpFromBackupTab(), "com.example.notes(com.example.notes).bak");
        CheckTarIntegrityUtils.check(bak.getPath(), null);

        try (RandomAccessFile file = new RandomAccessFile(bak, "rw")) {
            file.setLength(file.length() - 100);
        }
        try {
            CheckTarIntegrityUtils.check(bak.getPath(), null);
            fail("a cut backup passed the check");
        } catch (IOException expected) {
        }
    }
}
