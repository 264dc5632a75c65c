/*
 * Robolectric tests that drive HomeActivity, cloud_server, Status and wifi over a real TCP socket
 * to a Peer on the loopback address. setUp points server_ip at that address and seeds the replies.
 * Screens are opened through open(), so tearDown can take each one through pause, stop and destroy
 * before closing the peer, which frees its port for the next test. Replies arrive on other threads
 * and reach the views through the main looper, so every check that follows a request first polls
 * with Peer.waitFor.
 */
package com.example.pqms_app;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens talking to the device, against a Peer on 127.0.0.1 that the test controls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    Peer peer;
    /**
     * Holds every controller made by open(), so tearDown can end its lifecycle; controllers built
     * directly with Robolectric.buildActivity are not in it.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // commit() writes synchronously, so the address is in place before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_ip", "127.0.0.1").commit();
        peer = new Peer();
        // One livedata line of 66 ';'-joined fields, all "0" except four: index 36 shows on v1 as
        // "230.0 V", 9 on kw1 as "2.185 KW", 1 on kw_5 as "1.50 KW" and 65 on load as "42.5".
        String[] fields = new String[66];
        Arrays.fill(fields, "0");
        fields[36] = "230";
        fields[9] = "2.185";
        fields[1] = "1.5";
        fields[65] = "42.5";
        peer.replies.put("livedata", String.join(";", fields));
        // After the STATUS tag come, in order, the signal level -61 and then CT R, Y and B.
        peer.replies.put("STATUS", "STATUS;-61;OK;OK;OPEN");
    }

    @After
    public void tearDown() throws IOException {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        peer.close();
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume, so the screen's views are ready when this
        // returns; a null intent starts the screen with no extras.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void connect(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.connect).performClick();
        // waitFor returns quietly after 5 s, so a connection that never comes shows up as a later
        // failed assertion, not here.
        Peer.waitFor(() -> activity.findViewById(R.id.disconnect).getVisibility() == View.VISIBLE);
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void connectShowsTheReadingsAndDisconnectCloses() throws Exception {
        // a short line first, in the same read: it is skipped, and the full line still fills the readings
        peer.replies.put("livedata", "1;2;x\n" + peer.replies.get("livedata"));
        HomeActivity home = open(HomeActivity.class, null);
        connect(home);
        Peer.waitFor(() -> text(home, R.id.v1).length() > 0);

        assertEquals("230.0 V", text(home, R.id.v1));
        assertEquals("2.185 KW", text(home, R.id.kw1));
        assertEquals("1.50 KW", text(home, R.id.kw_5));
        assertEquals("42.5", text(home, R.id.load));

        home.findViewById(R.id.disconnect).performClick();
        // No wait is needed: the click itself shows Connect again and clears connected.
        assertEquals(View.VISIBLE, home.findViewById(R.id.connect).getVisibility());
        assertFalse(home.connected);
    }

    @Test
    public void cloudScreenReadsFromTheCloudAddress() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_ip", "127.0.0.2").putString("cloud_ip", "127.0.0.1").commit();
        cloud_server cloud = open(cloud_server.class, null);
        connect(cloud);
        Peer.waitFor(() -> text(cloud, R.id.v1).length() > 0);

        assertEquals("230.0 V", text(cloud, R.id.v1));
    }

    @Test
    public void serverEndingTheSessionShowsConnectOnEveryScreen() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(HomeActivity.class, Status.class, wifi.class)) {
            Activity activity = open(screen, null);
            connect(activity);
            // Cleared for each screen, so the wait below sees only the toast caused by this
            // Disconnect.
            ShadowToast.reset();
            peer.send("Disconnect");
            Peer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals(screen.getName(), "Server Disconnected..!", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.connect).getVisibility());
        }
    }

    @Test
    public void leavingAConnectedScreenSendsDisconnect() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(HomeActivity.class, Status.class, wifi.class)) {
            // Records the threads alive before this screen starts, so only timers it created are
            // checked after destroy.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            connect(controller.get());
            controller.pause().stop().destroy();
            Peer.waitFor(() -> peer.requests.contains("Disconnect"));

            // Removing the recorded Disconnect makes the next screen's wait need a new one; if it
            // were left in place, contains() would already be true.
            assertEquals(screen.getName(), "Disconnect", peer.requests.remove(peer.requests.size() - 1));
            for (Thread timer : Thread.getAllStackTraces().keySet())
                if (timer.getName().startsWith("Timer-") && !before.contains(timer)) {
                    timer.join(1000);
                    assertFalse(screen.getName() + " left its timer running", timer.isAlive());
                }
        }
    }

    @Test
    public void navigationWhileConnectedReconnectsOnTheNextScreen() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        connect(home);

        home.findViewById(R.id.btn_check).performClick();
        // The connected screen passes "true" in the extra, and that makes Status connect by itself
        // without a click on connect.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("true", next.getStringExtra("connection"));
        Status status = open(Status.class, next);
        Peer.waitFor(() -> text(status, R.id.signal_level).length() > 0);

        // connections counts accepted sockets: one for the home screen and one opened by Status.
        assertEquals(2, peer.connections);
        assertEquals("-61", text(status, R.id.signal_level));
    }

    @Test
    public void statusShowsTheFieldsRefreshesAndReportsErrors() throws Exception {
        Status status = open(Status.class, null);
        status.findViewById(R.id.btn_refresh).performClick();
        // Refresh with no connection shows this dialog and sends nothing.
        assertEquals("Please Check the Connection", dialogMessage());

        peer.replies.put("STATUS", "STATUS;-70;OK;OK;OK\nSTATUS;-61;OK;OK;OPEN"); // two lines in one read
        connect(status);
        // Waiting for OPEN from the second line shows that the last line of a read wins: the
        // signal is -61, not the -70 of the first line.
        Peer.waitFor(() -> text(status, R.id.ct_b).equals("OPEN"));
        assertEquals("-61", text(status, R.id.signal_level));
        assertEquals("OK", text(status, R.id.ct_r));
        assertEquals("OK", text(status, R.id.ct_y));
        assertEquals("OPEN", text(status, R.id.ct_b));

        // A STATUS reply with too few fields makes the screen show an error toast instead of
        // filling the views.
        peer.replies.put("STATUS", "STATUS;-61");
        status.findViewById(R.id.btn_refresh).performClick();
        Peer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something Went Wrong", ShadowToast.getTextOfLatestToast());
        // Exactly two requests: one sent on connecting, which filled the fields above, and one
        // from this refresh; the first refresh sent none.
        assertEquals(Arrays.asList("STATUS", "STATUS"), peer.requests);
    }

    @Test
    public void wifiReadsAndUpdatesTheCredentials() throws Exception {
        peer.replies.put("@SSID?", "OK\nREAD;home;secret"); // a line with no separator, then the reply, in one read
        // The peer answers only this exact line, so the screen must send the SSID and password in
        // this form.
        peer.replies.put("WIFI=office;pass1234;", "WIFI;UPDATED");
        wifi screen = open(wifi.class, null);
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please Enter the SSID and Password", ShadowToast.getTextOfLatestToast());

        connect(screen);
        screen.findViewById(R.id.get_wifi).performClick();
        Peer.waitFor(() -> text(screen, R.id.rd_pwd).equals("secret"));
        assertEquals("home", text(screen, R.id.rd_ssid));
        assertEquals("secret", text(screen, R.id.rd_pwd));

        ((TextView) screen.findViewById(R.id.txt_ssid)).setText("office");
        ((TextView) screen.findViewById(R.id.txt_pwd)).setText("pass1234");
        screen.findViewById(R.id.btn_submit).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you Sure ?", dialogMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until a new dialog replaces the confirmation; its message is checked below.
        Peer.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);

        assertTrue(peer.requests.contains("WIFI=office;pass1234;"));
        assertEquals("SSID and Password Updated", dialogMessage());
    }
}
