/*
 * Start screen offering two destinations. The c_server button opens cloud_server and finishes this
 * screen, while the l_server button opens HomeActivity and keeps this one behind it.
 */
package com.example.pqms_app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    private Button c_server,l_server;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        c_server = (Button)findViewById(R.id.c_server);
        c_server.setOnClickListener(this);
        l_server = (Button)findViewById(R.id.l_server);
        l_server.setOnClickListener(this);
    }
    @Override
    public void onClick(View view)  {
        if(view.getId() == R.id.c_server){
            Intent i = new Intent(MainActivity.this, cloud_server.class);
            startActivity(i);
                finish();
        }
        if(view.getId() == R.id.l_server){
            // No extras are attached, so HomeActivity starts disconnected until its connect button
            // is tapped.
            Intent i = new Intent(MainActivity.this, HomeActivity.class);
            startActivity(i);
        }
    }
}
