/*
 * Shows live readings from a device reached over a TCP socket on port 80. A connect tap, or a
 * "connection" extra of "true", starts a ClientThread. It opens the socket to the server_ip
 * address, marks the screen connected, swaps the connect and disconnect buttons and sends
 * "livedata". It then reads reply lines until the stream ends and hands each to showMessage, which
 * puts the ';'-separated fields on screen on the main thread. A timer repeats the "livedata"
 * request while connected, and the navigation buttons close the socket, pass on whether to
 * reconnect and finish this screen. The socket and the connected flag are shared by the main
 * thread, the reader thread, the timer and the sender threads.
 */
package com.example.pqms_app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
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
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Port for every socket that ClientThread opens.
     */
    public static final int SERVERPORT = 80;
    /**
     * Per-field readings, set in showMessage from fields 9–14, 36–41 and 62–64, each with a unit
     * suffix.
     */
    private TextView v1, v2, v3, c1, c2, c3, pf1, pf2, pf3, kw1, kw2, kw3, kva1, kva2, kva3;
    /**
     * Windowed and total readings, set in showMessage from fields 1–8 and 15–18 rounded to two
     * decimals, plus load from field 65.
     */
    private TextView kw_5, kw_10, kw_15, kva_5, kva_10, kva_15, pf_5, pf_10, pf_15, total_kw, total_kva, load, pf_avg;
    EditText ipaddress;
    Button connect, disconnect,home,settings;
    /**
     * Set true by ClientThread once its socket opens, and cleared only when a close succeeds. The
     * timer sends only while it is true, and the connect button starts a thread only while it is
     * false.
     */
    boolean connected;
    Button check_values,wifi;

    /**
     * Null until a connection is started. onDestroy skips socket cleanup while it is null, and
     * ClientThread skips its first request if it has been cleared.
     */
    private ClientThread clientThread;
    public Thread thread;

    /**
     * Replaced by each ClientThread. sendMessage writes to it and the disconnect paths close it,
     * from different threads.
     */
    private Socket socket;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there and may touch
     * views.
     */
    private Handler handler;
    Timer timer;

    /**
     * Sent to the next screen as the "connection" extra, where "true" makes that screen reconnect
     * on arrival. It holds the incoming extra, becomes "true" when leaving while connected and
     * "false" after the disconnect button. Leaving while disconnected therefore passes on whatever
     * it last held.
     */
    String connect_validation = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setTitle("PQMS APP");

        handler = new Handler();
        connected = false;
        connect = (Button) findViewById(R.id.connect);
        disconnect = (Button) findViewById(R.id.disconnect);
        connect.setOnClickListener(this);
        disconnect.setOnClickListener(this);

        // The home button is registered, but onClick has no branch for its id, so a tap on it
        // changes nothing.
        home = (Button)findViewById(R.id.btn_home);
        home.setOnClickListener(this);

        settings = (Button)findViewById(R.id.btn_settings);
        settings.setOnClickListener(this);

        check_values = (Button) findViewById(R.id.btn_check);
        check_values.setOnClickListener(this);

        wifi = (Button) findViewById(R.id.btn_wifi);
        wifi.setOnClickListener(this);

        // A previous screen sends "true" here when it left while connected, so this screen opens
        // the connection again at once.
        Bundle bundle = getIntent().getExtras();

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

        // These lookups may run after the reader thread has started. showMessage reads the views
        // only inside runnables posted to the main thread, and those run after onCreate returns.
        v1=(TextView)findViewById(R.id.v1);
        v2=(TextView)findViewById(R.id.v2);
        v3=(TextView)findViewById(R.id.v3);
        c1=(TextView)findViewById(R.id.c1);
        c2=(TextView)findViewById(R.id.c2);
        c3=(TextView)findViewById(R.id.c3);
        pf1=(TextView)findViewById(R.id.pf1);
        pf2=(TextView)findViewById(R.id.pf2);
        pf3=(TextView)findViewById(R.id.pf3);
        kw1=(TextView)findViewById(R.id.kw1);
        kw2=(TextView)findViewById(R.id.kw2);
        kw3=(TextView)findViewById(R.id.kw3);
        kva1=(TextView)findViewById(R.id.kva1);
        kva2=(TextView)findViewById(R.id.kva2);
        kva3=(TextView)findViewById(R.id.kva3);
        kw_5=(TextView)findViewById(R.id.kw_5);
        kw_10=(TextView)findViewById(R.id.kw_10);
        kw_15=(TextView)findViewById(R.id.kw_15);
        kva_5=(TextView)findViewById(R.id.kva_5);
        kva_10=(TextView)findViewById(R.id.kva_10);
        kva_15=(TextView)findViewById(R.id.kva_15);
        pf_5=(TextView)findViewById(R.id.pf_5);
        pf_10=(TextView)findViewById(R.id.pf_10);
        pf_15=(TextView)findViewById(R.id.pf_15);
        total_kw=(TextView)findViewById(R.id.total_kw);
        total_kva=(TextView)findViewById(R.id.total_kva);
        load=(TextView)findViewById(R.id.load);
        pf_avg=(TextView)findViewById(R.id.pf_avg);


        // The first tick fires at once, then every 5000 ms. Ticks while disconnected send nothing.
        // onDestroy cancels the timer.
        timer = new Timer();
        timer.schedule(new TimerTask(){ public void run() {
            if(connected)   sendMessage("livedata");
        } }, 0, 5000);   // 5 secs

    }

    /**
     * Called from ClientThread, off the main thread, so the button swap is posted through the
     * handler.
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
     * Runs on the main thread through the handler. The line must hold at least 66 ';'-separated
     * fields, since the highest index read is 65, and each field used must parse with
     * Float.parseFloat. At the first field that is missing or doesn't parse the update stops, and
     * the readings not yet set keep their values.
     */
    public void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // split drops trailing empty strings, so a line ending in empty fields gives a
                    // shorter array. A line with 62 fields sets the six values from fields 36–41
                    // and then stops at index 62.
                    String[] datearray = message.split(";");
                    // The float is appended through Float.toString, so a field of "230" shows as
                    // "230.0 V", with no rounding.
                    v1.setText(Float.parseFloat(datearray[36]) +" V");
                    v2.setText(Float.parseFloat(datearray[37]) +" V");
                    v3.setText(Float.parseFloat(datearray[38]) +" V");
                    c1.setText(Float.parseFloat(datearray[39]) +" A");
                    c2.setText(Float.parseFloat(datearray[40]) +" A");
                    c3.setText(Float.parseFloat(datearray[41]) +" A");
                    pf1.setText(Float.parseFloat(datearray[62]) +" pf");
                    pf2.setText(Float.parseFloat(datearray[63])  +" pf");
                    pf3.setText(Float.parseFloat(datearray[64]) +" pf");
                    kw1.setText(Float.parseFloat(datearray[9]) +" KW");
                    kw2.setText(Float.parseFloat(datearray[10]) +" KW");
                    kw3.setText(Float.parseFloat(datearray[11]) +" KW");
                    kva1.setText(Float.parseFloat(datearray[12]) +" KVA");
                    kva2.setText(Float.parseFloat(datearray[13]) +" KVA");
                    kva3.setText(Float.parseFloat(datearray[14]) +" KVA");

                    // String.format uses the default locale, so "%.2f" may print a comma as the
                    // decimal separator. A field of "3.14159" shows as "3.14 KW".
                    kw_5.setText(String.format("%.2f", Float.parseFloat(datearray[1])) +" KW");
                    kw_10.setText(String.format("%.2f", Float.parseFloat(datearray[2])) + " KW");
                    kw_15.setText(String.format("%.2f", Float.parseFloat(datearray[3]))+ " KW");
                    kva_5.setText(String.format("%.2f", Float.parseFloat(datearray[5])) +" KVA");
                    kva_10.setText(String.format("%.2f", Float.parseFloat(datearray[6])) +" KVA");
                    kva_15.setText(String.format("%.2f", Float.parseFloat(datearray[7])) + " KVA");
                    pf_5.setText(String.format("%.2f", Float.parseFloat(datearray[16])) + " PF");
                    pf_10.setText(String.format("%.2f", Float.parseFloat(datearray[17])) + " PF");
                    pf_15.setText(String.format("%.2f", Float.parseFloat(datearray[18])) + " PF");
                    // The totals and pf_avg get two decimals but no unit suffix.
                    total_kw.setText(String.format("%.2f", Float.parseFloat(datearray[4])));
                    total_kva.setText(String.format("%.2f", Float.parseFloat(datearray[8])));
                    // Field 65 is shown unrounded through Float.toString, unlike the values around
                    // it.
                    load.setText(""+ Float.parseFloat(datearray[65]));
                    pf_avg.setText(String.format("%.2f", Float.parseFloat(datearray[15])));
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    // The error is only printed, and nothing is shown to the user.
                    e.printStackTrace();
                }


            }
        });
    }

    @Override
    public void onClick(View view) {

        // Each navigation branch closes a live socket, records "true" so the next screen
        // reconnects, opens that screen with the flag and finishes this one. onDestroy later finds
        // connected false and skips its close.
        if(view.getId() == R.id.btn_settings) {
            if(connected) {
                connect_validation = "true";
                // Closing the socket on the main thread also makes the reader thread's blocked
                // readLine throw, which ends that thread through its IOException catch.
                socket_disconnect();
            }

            Intent i = new Intent(HomeActivity.this,Settings.class);
            Bundle b = new Bundle();
            b.putString("connection", connect_validation);
            i.putExtras(b);
            startActivity(i);
            finish();
        }

        if(view.getId()==R.id.btn_check) {

            if(connected)   {
                connect_validation = "true";
                socket_disconnect();
            }

            Intent in = new Intent(HomeActivity.this,Status.class);
            Bundle bu = new Bundle();
            bu.putString("connection", connect_validation);
            in.putExtras(bu);
            startActivity(in);
            finish();
        }

        if(view.getId() == R.id.btn_wifi) {
            if(connected)   {
                connect_validation = "true";
                socket_disconnect();
            }

            Intent i = new Intent(HomeActivity.this,wifi.class);
            Bundle b = new Bundle();
            b.putString("connection", connect_validation);
            i.putExtras(b);
            startActivity(i);
            finish();
        }
        // Only a disconnected screen starts a reader. connected turns true only after the socket
        // opens, on the reader thread.
        if (view.getId() == R.id.connect)    {
            if (!connected) {
                clientThread = new ClientThread();
                thread = new Thread(clientThread);
                thread.start();

            }
        }

        if (view.getId() == R.id.disconnect) {
            socket_disconnect();
            // Cleared so that leaving afterwards does not make the next screen reconnect.
            connect_validation = "false";
        }
    }

    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press within the 2000 ms window runs the default back behaviour.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // Re-arms the flag after 2000 ms, so two presses further apart each only show the toast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);

    }

    /**
     * Runs on the main thread from onClick, so it touches the buttons directly. connected stays
     * true if close throws.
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
     * Called by ClientThread when the stream ends, so the view changes, the close and the toast
     * are all posted to the main thread.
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
     * The device address, from the "server_ip" setting. cloud_server reads "cloud_ip" instead.
     */
    String server_ip() {
        // When nothing is stored under the key, the literal default given here is returned.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("server_ip", "192.168.4.1");
    }

    /**
     * One instance per connection attempt, run on its own thread. It owns the read side of the
     * socket, while writes go through sendMessage.
     */
    class ClientThread implements Runnable {
        private BufferedReader input;

        public void run() {
            try {
                // A host name that cannot be resolved ends the thread at the UnknownHostException
                // catch, with no change on screen.
                InetAddress serverAddr = InetAddress.getByName(server_ip());

                // The constructor blocks until connected and throws IOException on failure, which
                // also ends the thread without any message.
                socket = new Socket(serverAddr, SERVERPORT);

                // A socket built with an address comes back connected and bound, so this branch
                // runs after each successful connect.
                if (socket.isBound()) {
                    connected = true;
                    showhide();
                    // Sends the first request at once rather than waiting for the next timer tick.
                    if(clientThread != null)
                        sendMessage("livedata");
                }

                // One reader for the whole session, so lines that arrive together stay in its buffer.
                this.input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!Thread.currentThread().isInterrupted()) {
                    String message = this.input.readLine();
                    // readLine returns null at end of stream, and "Disconnect" must match exactly.
                    // The status text test passes for any line contained in that text, such as the
                    // text itself or an empty line.
                    if (message == null || "Disconnect".contentEquals(message) || "HTTP/1.1 400 Bad Request".contains(message)) {
                        // This clears the interrupt status rather than setting it, and the break
                        // is what leaves the loop.
                        Thread.interrupted();
                        disconnected();
                        break;
                    }
                    else {
                        // Every other line, whatever its content, goes to showMessage.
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
     * Each message gets its own thread because Android forbids network I/O on the main thread. The
     * PrintWriter autoflushes, so println sends at once, a null socket sends nothing and errors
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
     * Cancels the poll timer. The socket cleanup runs only if this screen started a client thread.
     * The "Disconnect" write runs on its own thread and is awaited before the close below.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling stops first, so no tick writes during the cleanup below.
        timer.cancel();
        if (clientThread != null) {
            try {
                sendMessage("Disconnect").join();
                // When a navigation branch has already closed the socket, connected is false and
                // this close is skipped.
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
