/*
 * Checks the first launch: the home screen must first lead to the consent page, and agreeing there
 * must record permission and leave home showing its Backup and Restore tabs. The consent result is
 * handed back to home by hand, as Robolectric does not deliver it between activities.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.miui.backup.utils.PermissionUtils;
import com.miui.securitycenter.PermissionDeclareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** On a first run the consent page comes first; once agreed, home shows both tabs. */
    @Test
    public void firstRunAsksConsentThenShowsBackupAndRestoreTabs() throws Exception {
        Activity home = Start.launch(null, null);
        Activity consent = Start.follow(home);
        assertTrue(consent instanceof PermissionDeclareActivity);

        ArrayList<View> agree = new ArrayList<>();
        consent.getWindow().getDecorView().findViewsWithText(agree, "Agree", View.FIND_VIEWS_WITH_TEXT);
        agree.get(0).performClick();
        // The copy has its component cleared so that it matches the intent home started, which
        // receiveResult needs in order to find the request code.
        Intent started = new Intent(consent.getIntent()).setComponent(null);
        Shadows.shadowOf(home).receiveResult(started, Shadows.shadowOf(consent).getResultCode(), null);
        // The result is handled through the main looper, so it is drained before anything is
        // checked.
        ShadowLooper.idleMainLooper();

        assertTrue(PermissionUtils.hasPermitted(home));
        List<String> texts = Start.texts(home.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Backup") && texts.contains("Restore"));
        // Home being its own follow-up means that, once consent is given, home started no other
        // activity.
        assertEquals(home, Start.follow(home));
    }
}
