/*
 * Fills the two address fields from the default preferences when created, then answers each click
 * by its view id. The three navigation buttons go through open(), which starts the chosen screen
 * with the received connection value and finishes this one. Save writes both addresses only when
 * neither field is empty.
 */
package com.example.pqms_app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings screen. It keeps the device address ("server_ip") and the cloud server address
 * ("cloud_ip") in the default preferences. It opens no socket: the navigation buttons pass on the
 * "connection" value this screen was given, so the next screen reconnects by itself.
 */
public class Settings extends AppCompatActivity implements View.OnClickListener {
    Button home, check_values, wifi, btn_save;
    EditText txt_server_ip, txt_cloud_ip;
    SharedPreferences preferences;
    /**
     * Stays "false" when the screen is started without extras; if extras exist but hold no
     * "connection" key, getString gives null and that null is passed on.
     */
    String connect_validation = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle("PQMS APP");

        home = (Button) findViewById(R.id.btn_home);
        home.setOnClickListener(this);

        check_values = (Button) findViewById(R.id.btn_check);
        check_values.setOnClickListener(this);

        wifi = (Button) findViewById(R.id.btn_wifi);
        wifi.setOnClickListener(this);

        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        txt_server_ip = (EditText) findViewById(R.id.server_ip);
        txt_server_ip.setText(preferences.getString("server_ip", "192.168.4.1"));
        txt_cloud_ip = (EditText) findViewById(R.id.cloud_ip);
        txt_cloud_ip.setText(preferences.getString("cloud_ip", ""));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            connect_validation = bundle.getString("connection");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_home)
            open(HomeActivity.class);

        if (view.getId() == R.id.btn_check)
            open(Status.class);

        // In a class literal, wifi names the screen class, not the Button field of the same name.
        if (view.getId() == R.id.btn_wifi)
            open(wifi.class);

        if (view.getId() == R.id.btn_save) {
            final String server_ip = txt_server_ip.getText().toString();
            final String cloud_ip = txt_cloud_ip.getText().toString();

            // If either field is empty, neither value is written. The check is on raw length, so a
            // field holding only spaces passes. apply() updates the preferences in memory at once
            // and writes them to disk in the background.
            if (server_ip.length() > 0 && cloud_ip.length() > 0) {
                preferences.edit().putString("server_ip", server_ip).putString("cloud_ip", cloud_ip).apply();
            }
            else {
                Toast toast = Toast.makeText(this, "Please Enter the Device and Cloud Server Address", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Finishing after startActivity takes this screen off the back stack, so Back on the next
     * screen does not return here. Example: a screen started with connection "true" starts Status
     * with "true" when Check is clicked.
     */
    void open(Class<?> screen) {
        Intent i = new Intent(Settings.this, screen);
        Bundle b = new Bundle();
        b.putString("connection", connect_validation);
        i.putExtras(b);
        startActivity(i);
        finish();
    }
}
