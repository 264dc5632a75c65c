/*
 * Lets the user connect over TCP to a device whose address comes from shared preferences, send it
 * a new SSID and password, and read back the current ones. A background ClientThread opens the
 * socket and reads lines in a loop, handing each line to the UI thread through the shared Handler
 * for parsing and display. Outgoing messages each go out on a short-lived thread over the same
 * socket. The connected flag and the "connection" extra let the app drop the socket when moving to
 * another screen and open it again when returning.
 */
package com.example.pqms_app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class wifi extends AppCompatActivity implements  View.OnClickListener{
    /**
     * Port used for every connection ClientThread opens.
     */
    public static final int SERVERPORT = 80;
    /**
     * Written by ClientThread on its worker thread and by disconnect handlers on the UI thread,
     * and read by click handlers to decide whether to send or show the connection error.
     */
    boolean connected;
    /**
     * Created in onCreate on the UI thread, so every Runnable posted to it runs on the UI thread.
     */
    private Handler handler;
    private Socket socket;
    private TextView
            read_ssid,read_pwd;
    Button connect, disconnect,home,settings,check_values, btn_wifi, btn_wifi_submit,btn_wifi_read;
    EditText txt_ssid, txt_password;
    private ClientThread clientThread;
    public Thread thread;
    /**
     * Holds "true" or "false" and is passed to and from the other screens as the "connection"
     * extra to say whether they should reconnect.
     */
    String connect_validation="false";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        setTitle("PQMS APP");

        handler = new Handler();
        connected = false;

        connect =(Button) findViewById(R.id.connect);
        disconnect = (Button) findViewById(R.id.disconnect);
        txt_ssid = (EditText) findViewById(R.id.txt_ssid);
        txt_password = (EditText) findViewById(R.id.txt_pwd);
        read_ssid = (TextView) findViewById(R.id.rd_ssid);
        read_pwd = (TextView) findViewById(R.id.rd_pwd);

        connect.setOnClickListener(this);
        disconnect.setOnClickListener(this);

        home= (Button) findViewById(R.id.btn_home);
        home.setOnClickListener(this);

        settings=(Button) findViewById(R.id.btn_settings);
        settings.setOnClickListener(this);

        check_values=(Button) findViewById(R.id.btn_check);
        check_values.setOnClickListener(this);

        btn_wifi=(Button) findViewById(R.id.btn_wifi);
        btn_wifi.setOnClickListener(this);

        btn_wifi_submit=(Button) findViewById(R.id.btn_submit);
        btn_wifi_submit.setOnClickListener(this);

        btn_wifi_read=(Button) findViewById(R.id.get_wifi);
        btn_wifi_read.setOnClickListener(this);



        // A caller that passes "connection" = "true" gets a fresh ClientThread started here, so
        // the link dropped by the previous screen is reopened.
        Bundle extras = getIntent().getExtras();
        if (extras!= null) {
            connect_validation=extras.getString("connection");
            if (connect_validation.equals("true"))
            {
                if(connected!=true)
                {
                    clientThread = new ClientThread();
                    thread = new Thread(clientThread);
                    thread.start();
                }
            }
        }
    }
    /**
     * Called from the worker thread once the socket is bound, so the button swap is posted to the
     * UI thread.
     */
    public void showhide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connect.setVisibility(View.GONE);
                disconnect.setVisibility(View.VISIBLE);
            }
        });
    }
    public void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Replies are semicolon-separated; for example "READ;home;secret" fills SSID
                // "home" and password "secret" through the first branch, while
                // "X;READ;home;secret" does the same through the second branch, where READ is the
                // second field.
                String[] datearray=message.split(";");
                if (datearray.length > 2 && datearray[0].equals("READ"))
                {
                    read_ssid.setText(datearray[1]);
                    read_pwd.setText(datearray[2]);
                }
                if (datearray.length > 3 && datearray[1].equals("READ"))
                {
                    read_ssid.setText(datearray[2]);
                    read_pwd.setText(datearray[3]);
                }
                // A reply such as "X;UPDATED" confirms that a WIFI= command was applied and raises
                // a status dialog.
                if (datearray.length > 1 && datearray[1].equals("UPDATED"))
                {

                    AlertDialog alertDialog = new AlertDialog.Builder(wifi.this).create();
                    alertDialog.setTitle(Html.fromHtml("<font color='#147ccb'>Status:</font>"));
                    alertDialog.setMessage(Html.fromHtml("<font color='green'>SSID and Password Successfully Updated -:)</font>"));
                    alertDialog.setTitle("Status:");
                    alertDialog.setMessage("SSID and Password Updated");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }
    @Override
    public void onClick(View v) {


        // Each navigation button closes an open socket first and marks connect_validation "true",
        // so the target screen knows to reconnect; finish() removes this screen from the back
        // stack.
        if (v.getId() == R.id.btn_home) {
            if (connected==true){
                connect_validation="true";
                socket_disconnect();
            }
            Intent i = new Intent(wifi.this, HomeActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("connection",connect_validation);
            i.putExtras(bundle);
            startActivity(i);
            finish();

        }
        if (v.getId() == R.id.btn_settings) {
            if (connected==true){
                connect_validation="true";
                socket_disconnect();
            }
            Intent i = new Intent(wifi.this, Settings.class);
            Bundle bundle=new Bundle();
            bundle.putString("connection",connect_validation);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
        if (v.getId() == R.id.btn_check) {
            if (connected==true){
                connect_validation="true";
                socket_disconnect();
            }
            Intent i = new Intent(wifi.this, Status.class);
            Bundle bundle=new Bundle();
            bundle.putString("connection",connect_validation);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
        if (v.getId() == R.id.btn_wifi) {

        }
        if (v.getId() == R.id.btn_submit) {
            final String ssid_change = txt_ssid.getText().toString();
            final String pwd_change=txt_password.getText().toString();

            // Both fields must be non-empty; for example SSID "home" and password "secret" build
            // "WIFI=home;secret;".
            if(ssid_change.length() > 0 && pwd_change.length()>0 ) {
                final String text = "WIFI=" + ssid_change+";"+pwd_change +";";
                // The command is sent only after the user confirms, and only when a socket is
                // open; otherwise an error dialog is shown instead.
                if (connected){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Alert");
                    builder.setMessage("Are you Sure ?");
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendMessage(text);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(Html.fromHtml("<font color='red'>Error:</font>"));
                    alertDialog.setMessage(Html.fromHtml("<font color='black'>Please Check the Connection</font>"));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, "Please Enter the SSID and Password", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }

        }

        if (v.getId() == R.id.get_wifi) {

            // The inputs are cleared before the query; the reply arrives later through
            // ClientThread and showMessage fills the read-only views.
            txt_ssid.setText("");
            txt_password.setText("");
            if(connected) {
                sendMessage("@SSID?");
            }
            else
            {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(Html.fromHtml("<font color='red'>Error:</font>"));
                alertDialog.setMessage(Html.fromHtml("<font color='black'>Please Check the Connection</font>"));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();

            }
        }
        if (v.getId() == R.id.connect) {
            // Starting a thread only when not connected keeps repeated taps from opening a second
            // socket.
            if (connected != true) {
                clientThread = new ClientThread();
                thread = new Thread(clientThread);
                thread.start();
                return;
            }
        }
        if (v.getId() == R.id.disconnect) {
            socket_disconnect();
            // Set to "false" so that navigating away after a manual disconnect does not ask the
            // next screen to reconnect.
            connect_validation="false";
        }
    }
    /**
     * Armed by the first back press and cleared 2000 ms later by the delayed Runnable, so only a
     * second press inside that window leaves the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        }
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }
    /**
     * Runs on the UI thread; closing the socket ends the worker's blocking readLine, which stops
     * the read loop. connected is cleared only if close succeeds.
     */
    void socket_disconnect() {
        connect.setVisibility(View.VISIBLE);
        disconnect.setVisibility(View.GONE);
        try {
            socket.close();
            connected = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Called from ClientThread when the server ends the session, so the button swap, socket close
     * and toast are posted to the UI thread.
     */
    public void disconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connect.setVisibility(View.VISIBLE);
                disconnect.setVisibility(View.GONE);
                try {
                    socket.close();
                    connected = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), "Server Disconnected..!", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Each message gets its own thread because Android does not allow network I/O on the main
     * thread. The PrintWriter is created with auto-flush, so println pushes the line out
     * immediately. The thread is returned so that a caller can wait for the write to finish.
     */
    Thread sendMessage(final String message) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If no connection was ever opened, socket is null and the message is silently
                    // not sent.
                    if (socket != null) {
                        PrintWriter out = new PrintWriter(new BufferedWriter(
                                new OutputStreamWriter(socket.getOutputStream())),
                                true);
                        out.println(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
        return thread;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clientThread != null) {
            try {
                // join waits until "Disconnect" has been written before the socket is closed, so
                // the device receives it first.
                sendMessage("Disconnect").join();
                if(connected==true) {
                    socket.close();
                    connected=false;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            clientThread = null;
        }
    }

    /**
     * Owns the connection lifecycle: resolves the address, opens the socket, flags the connection,
     * then reads lines until the stream ends or a terminating line arrives.
     */
    class ClientThread implements Runnable {
        private BufferedReader input;

        @Override
        public void run() {
            try {
                // The address is read from the "server_ip" preference, falling back to the literal
                // default when none is stored.
                InetAddress serverAddr = InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(wifi.this).getString("server_ip", "192.168.4.1"));
                socket = new Socket(serverAddr, SERVERPORT);

                // The socket field is assigned before connected is set, so senders that see
                // connected as true can use it.
                if(socket.isBound()) {
                    connected=true;
                    showhide();
                }
                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!Thread.currentThread().isInterrupted()) {
                        String message = input.readLine();
                    // A null line means the peer closed the stream. A line counts as terminating
                    // if it equals "Disconnect" or is any substring of the 400 response text,
                    // which includes an empty line.
                    if (message == null || "Disconnect".contentEquals(message)||"HTTP/1.1 400 Bad Request".contains(message)) {
                        // Thread.interrupted() clears the interrupt flag; the break that follows
                        // is what ends the loop.
                        Thread.interrupted();
                        disconnected();
                        break;
                    }
                    showMessage(message);
                }
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
