/*
 * Robolectric tests of the screens with no socket involved. Each test builds a screen, clicks a
 * view or presses Back, then checks the next started intent, whether the screen is finishing, the
 * toast text or the saved preferences.
 */
package com.example.pqms_app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the screens do without a device: the start screen, navigation, Back and Settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void startScreenOpensTheLocalScreenOnTopAndTheCloudScreenInstead() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // The local-server button leaves the start screen running, while the cloud button finishes
        // it.
        main.findViewById(R.id.l_server).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.c_server).performClick();
        assertEquals(cloud_server.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void navigationPassesTheConnectionOn() {
        // An incoming "connection" of "true", as a connected screen passes on, must reach the next
        // screen unchanged.
        Intent intent = new Intent().putExtra("connection", "true");
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();

        settings.findViewById(R.id.btn_check).performClick();

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Status.class.getName(), next.getComponent().getClassName());
        assertEquals("true", next.getStringExtra("connection"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwice() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        // The first press only shows the toast; a second press then finishes the screen.
        home.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void settingsSavesBothAddressesAndRefusesAnEmptyOne() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        EditText server_ip = settings.findViewById(R.id.server_ip);
        EditText cloud_ip = settings.findViewById(R.id.cloud_ip);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        // With nothing saved, the device field shows its default.
        assertEquals("192.168.4.1", server_ip.getText().toString());

        server_ip.setText("127.0.0.1");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("Please Enter the Device and Cloud Server Address", ShadowToast.getTextOfLatestToast());
        // Preferences start empty in each test, so this shows that not even the filled server
        // address was written.
        assertFalse(preferences.contains("server_ip"));

        cloud_ip.setText("127.0.0.2");
        // Now that both fields hold text, one Save writes both keys.
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("127.0.0.1", preferences.getString("server_ip", null));
        assertEquals("127.0.0.2", preferences.getString("cloud_ip", null));
    }
}
