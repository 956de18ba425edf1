/*
 * Checks ActivityStart's start-up branches under Robolectric by shaping the device first: NFC
 * feature absent, present but off, or present and on, with permissions granted or not. Each branch
 * is known by the dialog message it shows, the permission request it makes or the activity it
 * starts. Card taps arrive as new intents carrying a MifareCard tag, and the confirm intent's NFC
 * ID extra shows what was read.
 */
package com.bellavio.employeegoods;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Launcher;
import stubs.MifareCard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {
    private static String message() {
        // Reads the message of the most recent alert dialog, so the dialog under test must be the
        // last one shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startAsksPermissionsAndArmsReading() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // NFC is present and on but no permission is granted, so setup must request NFC with code
        // 555 and enable foreground dispatch for this activity.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(555, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.NFC}, request.requestedPermissions);
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());
    }

    @Test
    public void grantedPermissionsAreNotAsked() {
        // startWithNfc grants INTERNET and NFC up front, so no request is recorded.
        assertNull(shadowOf(Launcher.startWithNfc().get()).getLastRequestedPermission());
    }

    @Test
    public void refusedPermissionShowsDialogAndOkCloses() {
        ActivityStart activity = Launcher.startWithNfc().get();
        activity.onRequestPermissionsResult(555, new String[]{Manifest.permission.NFC}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effect runs through the main looper, so the looper is idled before
        // finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardTapOpensConfirmWithItsId() {
        ActivityController<ActivityStart> start = Launcher.startWithNfc();
        // The block holds "10000001 extra", yet only 10000001 may reach the confirm intent.
        start.newIntent(new MifareCard(MifareCard.KEY_A, "10000001 extra").tap());
        assertEquals("10000001", shadowOf(start.get()).getNextStartedActivity().getStringExtra(ActivityBaseNfcAppCompat.NFC_ID_KEY));
    }

    @Test
    public void cardWithOtherKeyGivesEmptyIdAndNoReadAfterDeactivate() {
        ActivityController<ActivityStart> start = Launcher.startWithNfc();
        // Every sector is locked under another key A, so authentication fails and confirm still
        // starts, with an empty ID.
        start.newIntent(new MifareCard(new byte[]{1, 2, 3, 4, 5, 6}, "10000001").tap());
        assertEquals("", shadowOf(start.get()).getNextStartedActivity().getStringExtra(ActivityBaseNfcAppCompat.NFC_ID_KEY));
        // After deactivateNfc, a tap with the right key must start nothing.
        start.get().deactivateNfc();
        start.newIntent(new MifareCard(MifareCard.KEY_A, "10000001").tap());
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    @Test
    public void nfcOffAsksToTurnItOn() {
        // The feature is present but the adapter is left off, so the nfc_disabled dialog shows,
        // and its positive button opens NFC settings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        assertEquals(activity.getString(R.string.nfc_disabled), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void noNfcSaysNotSupported() {
        // FEATURE_NFC is never set here, so the not-supported dialog shows.
        ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        assertEquals(activity.getString(R.string.nfc_not_supported), message());
    }
}
