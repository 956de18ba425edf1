/*
 * Stand-in start: Robolectric is the app's host here. It starts the server stand-in, opens
 * ActivityStart, taps a stand-in card for each ID in -Dids=ID,ID,... and prints what the app shows.
 * Run: mvn -B test -Dtest=Launcher -Dids=10000001,10000002
 */
package stubs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bellavio.employeegoods.ActivityConfirm;
import com.bellavio.employeegoods.ActivityResult;
import com.bellavio.employeegoods.ActivityStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        EmployeeServer.start();
        ActivityController<ActivityStart> start = startWithNfc();
        for (String id : System.getProperty("ids", "").split(",")) {
            start.newIntent(new MifareCard(MifareCard.KEY_A, id).tap());
            ActivityConfirm confirm = Robolectric.buildActivity(ActivityConfirm.class, shadowOf(start.get()).getNextStartedActivity()).setup().get();
            awaitReply(confirm);
            Intent result = shadowOf(confirm).getNextStartedActivity();
            System.out.println("Card " + id + ":");
            if (result == null) {
                System.out.println("  " + ShadowToast.getTextOfLatestToast());
                continue;
            }
            ViewGroup screen = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(ActivityResult.class, result).setup().get()
                    .findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < screen.getChildCount(); i++) {
                View view = screen.getChildAt(i);
                if (view instanceof EditText)
                    System.out.println("  " + ((EditText) view).getText());
            }
        }
    }

    // ActivityStart on a device whose NFC is present and on; like a device, it grants normal permissions.
    public static ActivityController<ActivityStart> startWithNfc() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.NFC);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        return Robolectric.buildActivity(ActivityStart.class).setup();
    }

    // Waits for the upload's reply to reach the main thread, then delivers it.
    public static void awaitReply(Activity iConfirm) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 400 && main.isIdle() && !iConfirm.isFinishing(); i++)
            Thread.sleep(25);
        main.idle();
    }
}
