/*
 * Drives ActivityConfirm under Robolectric against one of three kinds of server: a real local HTTP
 * server, a socket that never answers, or no server at all, with replies fed straight into the
 * activity's send listener. Each helper that opens a socket also sets the employeegoods.server
 * property, so the activity's upload goes there. awaitReply pumps the main looper so the reply
 * reaches the listener before anything is asserted. Tests check which result intent or toast
 * follows each reply and whether the activity finishes.
 */
package com.bellavio.employeegoods;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.EmployeeServer;
import stubs.Launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityConfirmTest {
    private static Intent intent(String iId) {
        return new Intent().putExtra(ActivityBaseNfcAppCompat.NFC_ID_KEY, iId);
    }

    // Opens the confirm screen, which sends at once, and waits for the reply.
    private static ActivityConfirm confirm(String iId) throws InterruptedException {
        ActivityConfirm activity = Robolectric.buildActivity(ActivityConfirm.class, intent(iId)).setup().get();
        Launcher.awaitReply(activity);
        return activity;
    }

    // A server that takes the connection but never answers, until it is closed.
    private static ServerSocket silentServer() throws IOException {
        // Port 0 picks a free port. With backlog 1 and no accept, the client's connection is
        // queued but never answered, so the upload blocks until close makes it fail.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("employeegoods.server", "http://127.0.0.1:" + server.getLocalPort());
        return server;
    }

    @Test
    public void replyOpensResult() throws Exception {
        HttpServer server = EmployeeServer.start();
        Intent ok = shadowOf(confirm("10000001")).getNextStartedActivity();
        assertEquals("OK", ok.getStringExtra("RESULT_TYPE"));
        assertEquals("Ana Horvat", ok.getStringExtra("USER"));
        // The same ID again must give NOK and carry the time stored on its first visit, so both
        // intents share TIME.
        Intent nok = shadowOf(confirm("10000001")).getNextStartedActivity();
        assertEquals("NOK", nok.getStringExtra("RESULT_TYPE"));
        assertEquals(ok.getStringExtra("TIME"), nok.getStringExtra("TIME"));
        // An ID that is not in the server's list gives NON.
        assertEquals("NON", shadowOf(confirm("99999999")).getNextStartedActivity().getStringExtra("RESULT_TYPE"));
        server.stop(0);
    }

    @Test
    public void busyWhileWaitingThenLostServerToastsConnectionErrorAndCloses() throws Exception {
        ServerSocket server = silentServer();
        ActivityConfirm activity = Robolectric.buildActivity(ActivityConfirm.class, intent("10000001")).setup().get();
        // The send button stays disabled while the upload is pending.
        assertFalse(activity.findViewById(R.id.send_button).isEnabled());
        // Closing the socket fails the blocked read, so the executor posts the exception's text as
        // the result, which the activity treats as a connection error.
        server.close();
        Launcher.awaitReply(activity);
        assertEquals(activity.getString(R.string.wrong_employee_state_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badRepliesToastAndUnknownStateStays() {
        // The activity is not set up, so nothing is sent and replies are handed to the listener
        // directly.
        ActivityConfirm activity = Robolectric.buildActivity(ActivityConfirm.class, intent("10000001")).get();
        activity.iOnSendListener.onSendResult("{\"employee_state\":\"maybe\"}");
        assertEquals(activity.getString(R.string.wrong_employee_state), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A reply without employee_state counts as unparseable and closes the screen, while an
        // unknown state only toasts.
        activity.iOnSendListener.onSendResult("{\"name\":\"Ana\"}");
        assertEquals(activity.getString(R.string.unable_parse_response), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelClosesWhileWaiting() throws Exception {
        ServerSocket server = silentServer();
        ActivityConfirm activity = Robolectric.buildActivity(ActivityConfirm.class, intent("10000002")).setup().get();
        activity.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
        // Closing frees the single shared upload thread for later tests, and awaitReply delivers
        // the failure before this test ends.
        server.close();
        Launcher.awaitReply(activity);
    }
}
