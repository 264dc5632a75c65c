/*
 * Reuses HomeActivity as it is, except that server_ip() reads the saved cloud_ip instead of the
 * device address; that value is empty when none is saved.
 */
package com.example.pqms_app;

import android.preference.PreferenceManager;

/**
 * Live-data screen against the cloud server: HomeActivity connected to the "cloud_ip" setting.
 */
public class cloud_server extends HomeActivity {
    @Override
    String server_ip() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("cloud_ip", "");
    }
}
