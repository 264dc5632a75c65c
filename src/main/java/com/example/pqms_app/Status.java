/*
 * Shows a status reply from a device reached over a TCP socket on port 80 at the server_ip
 * address. A connect tap, or a "connection" extra of "true", starts a ClientThread that opens the
 * socket, swaps the connect and disconnect buttons and sends "STATUS". It then reads lines until
 * the stream ends, passing each to showMessage, which writes fields 1 to 4 on screen on the main
 * thread. There is no timer: the refresh button sends further requests, or shows an error dialog
 * while disconnected. Navigation closes the socket, passes on whether to reconnect and finishes
 * this screen.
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

public class Status extends AppCompatActivity implements View.OnClickListener {
    private TextView signal_level,ct_r,ct_y,ct_b;
    /**
     * Port for every socket that ClientThread opens.
     */
    public static final int SERVERPORT = 80;
    Button connect, disconnect,settings,home;
    Button btn_refrsh;
    /**
     * Set by ClientThread after the socket opens, and cleared when a close succeeds. Refresh sends
     * only while it is true, and connect starts a thread only while it is false.
     */
    boolean connected;
    Button wifi,check_values;

/**
 * Passed on as the "connection" extra, where "true" makes the next screen reconnect. It starts
 * from the incoming extra and changes only when leaving while connected or on the disconnect
 * button.
 */
String connect_validation = "false";

    /**
     * Null until a connection starts, and onDestroy cleans up only when it is set.
     */
    private ClientThread clientThread;
    public Thread thread;

    private Socket socket;
    /**
     * Made on the main thread, so posted runnables may change views.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        setTitle("PQMS APP");

        handler = new Handler();
        connected = false;
        connect = (Button) findViewById(R.id.connect);
        disconnect = (Button) findViewById(R.id.disconnect);
        connect.setOnClickListener(this);
        disconnect.setOnClickListener(this);

        home = (Button)findViewById(R.id.btn_home);
        home.setOnClickListener(this);

        settings = (Button)findViewById(R.id.btn_settings);
        settings.setOnClickListener(this);

        check_values = (Button) findViewById(R.id.btn_check);
        check_values.setOnClickListener(this);

        wifi = (Button) findViewById(R.id.btn_wifi);
        wifi.setOnClickListener(this);
        btn_refrsh = (Button)findViewById(R.id.btn_refresh);
        btn_refrsh.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();

        // A screen that left while connected passes "true", so the connection is opened again
        // here.
        if (bundle != null) {
            connect_validation = bundle.getString("connection");
            if(connect_validation.equals("true"))    {
                if (!connected) {
                    clientThread = new ClientThread();
                    thread = new Thread(clientThread);
                    thread.start();
                }
            }
        }

        signal_level = (TextView) findViewById(R.id.signal_level);
        ct_r = (TextView) findViewById(R.id.ct_r);
        ct_y = (TextView) findViewById(R.id.ct_y);
        ct_b = (TextView) findViewById(R.id.ct_b);
    }

    /**
     * Called from ClientThread, so the button swap is posted to the main thread.
     */
    public void showhide()    {
        handler.post(new Runnable() {
            @Override
            public void run() {

                connect.setVisibility(View.GONE);
                disconnect.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fields are shown as raw text with no parsing, and field 0 is skipped, so "x;a;b;c;d" sets
     * signal_level to "a" and ct_b to "d". Any exception, such as fewer than five fields, shows a
     * centered toast. For "x;a;b", signal_level and ct_r change before the toast appears.
     */
    public void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    String[] datearray = message.split(";");
                    signal_level.setText(datearray[1]);
                    ct_r.setText(datearray[2]);
                    ct_y.setText(datearray[3]);
                    ct_b.setText(datearray[4]);
                }
                catch (Exception e)   {
                    Toast toast = Toast.makeText(Status.this, "Something Went Wrong", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        // Each navigation branch closes a live socket, marks "true" so the next screen reconnects,
        // passes that flag and finishes this screen. onDestroy then finds connected false and
        // skips its close.
        if(view.getId() == R.id.btn_home) {
            if(connected)   {
                connect_validation = "true";
                socket_disconnect();
            }

            Intent i = new Intent(Status.this,HomeActivity.class);
            Bundle b = new Bundle();
            b.putString("connection", connect_validation);
            i.putExtras(b);
            startActivity(i);
            finish();
        }

        if(view.getId() == R.id.btn_settings) {
            if(connected)   {
                connect_validation = "true";
                socket_disconnect();
            }

            Intent i = new Intent(Status.this,Settings.class);
            Bundle b = new Bundle();
            b.putString("connection", connect_validation);
            i.putExtras(b);
            startActivity(i);
            finish();
        }

        if(view.getId() == R.id.btn_wifi) {
            if(connected)   {
                connect_validation = "true";
                socket_disconnect();
            }

            Intent i = new Intent(Status.this,wifi.class);
            Bundle b = new Bundle();
            b.putString("connection", connect_validation);
            i.putExtras(b);
            startActivity(i);
            finish();
        }

        // This only sends the request, and the reply comes back through ClientThread and
        // showMessage.
        if (view.getId() == R.id.btn_refresh)  {
            if (connected)
                sendMessage("STATUS");
            else {
                // Shown instead of a send when disconnected; OK just dismisses it.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(Html.fromHtml("<font color='red'>Error:</font>"));
                alertDialog.setMessage(Html.fromHtml("<font color='black'>Please Check the Connection</font>"));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }

        // connected turns true only on the reader thread, after the socket opens.
        if (view.getId() == R.id.connect)    {
            if (!connected) {
                clientThread = new ClientThread();
                thread = new Thread(clientThread);
                thread.start();
            }
        }

        if (view.getId() == R.id.disconnect) {
            socket_disconnect();
            // Cleared so that later navigation does not reconnect on the next screen.
            connect_validation = "false";
        }
    }

    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the first runs the default back behaviour. Otherwise
        // the delayed runnable re-arms the flag, so the toast shows again.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);

    }

    /**
     * Runs on the main thread from onClick. Closing the socket makes the reader's blocked readLine
     * throw and end its thread, and connected stays true if close throws.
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
     * Called from ClientThread when the stream ends or a stop line arrives, so all UI work is
     * posted to the main thread.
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

    class ClientThread implements Runnable {
        private BufferedReader input;

        public void run() {
            try {
                // Reads the same "server_ip" setting and default as HomeActivity.server_ip. A
                // failed lookup or connect ends the thread at the catches, with nothing shown.
                InetAddress serverAddr = InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(Status.this).getString("server_ip", "192.168.4.1"));

                socket = new Socket(serverAddr, SERVERPORT);

                // A socket built with an address comes back bound, so this runs after each
                // successful connect.
                if (socket.isBound()) {
                    connected = true;
                    showhide();
                    // The first request is sent at once, and later ones come only from the refresh
                    // button.
                    if(clientThread != null)
                        sendMessage("STATUS");

                }

                // One reader for the whole session, so lines that arrive together stay in its buffer.
                this.input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!Thread.currentThread().isInterrupted()) {
                    String message = this.input.readLine();
                    // Null means end of stream, and "Disconnect" must match exactly. The status
                    // text check passes for any line contained in that text, including the text
                    // itself or an empty line.
                    if (message == null || "Disconnect".contentEquals(message) || "HTTP/1.1 400 Bad Request".contains(message)) {
                        // This clears the interrupt status, and the break is what leaves the loop.
                        Thread.interrupted();
                        disconnected();
                        break;
                    }
                    else {
                        showMessage(message);
                    }
                }
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * One thread per message, since Android forbids network I/O on the main thread. The
     * autoflushing PrintWriter sends each println at once, a null socket sends nothing and errors
     * are only printed. The thread is returned so onDestroy can join it.
     */
    Thread sendMessage(final String message) {
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != socket) {
                        PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
                                true);
                        out.println(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sender.start();
        return sender;
    }



    /**
     * Cleanup runs only if this screen started a client thread. The "Disconnect" write runs on its
     * own thread and is awaited before the close.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clientThread != null) {
            try {
                sendMessage("Disconnect").join();
                // Skipped when a navigation branch has already closed the socket.
                if (connected) {
                    socket.close();
                    connected = false;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            clientThread = null;
        }
    }
}
