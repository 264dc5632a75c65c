/*
 * The constructor binds the port and starts a daemon thread that runs serve(), which accepts one
 * client at a time and reads its lines until that client closes. The test thread and the serve
 * thread share requests, replies, connections and out, hence the concurrent collections and
 * volatile fields. close() closes the server socket to end the blocked accept, then waits for the
 * thread.
 */
package com.example.pqms_app;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's end of the socket, on 127.0.0.1:SERVERPORT, run by a test: it serves one client
 * after another, records each request line and answers the ones that replies holds.
 */
class Peer implements Closeable {
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Only the serve thread increments it; volatile lets the test thread see the new count.
     */
    volatile int connections;
    private volatile PrintWriter out;
    /**
     * Created unbound so that address reuse can be enabled before bind, which lets each test's
     * Peer bind the port again right after the previous one closed.
     */
    private final ServerSocket server = new ServerSocket();
    private final Thread thread = new Thread(this::serve);

    Peer() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", HomeActivity.SERVERPORT));
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                out = new PrintWriter(client.getOutputStream(), true);
                connections++;
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // readLine gives null once the client closes its end; the socket is then closed
                // and the loop accepts the next client.
                for (String line; (line = in.readLine()) != null; ) {
                    requests.add(line);
                    // Requests with no entry in replies are recorded but get no answer.
                    if (replies.containsKey(line))
                        out.println(replies.get(line));
                }
            } catch (IOException e) {
                // the app closed its socket, or the test closed the peer
            }
        }
    }

    /** Sends a line of the peer's own to the client connected last. */
    void send(String line) {
        // out is null until the first client connects, so calling this earlier throws
        // NullPointerException.
        out.println(line);
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            thread.join(1000); // port 80 is free again once accept has returned
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Waits at most 5 s for done, running the main looper's posts from the screens' threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times at 50 ms each and simply returns on timeout; idle() runs the
        // tasks the screens have posted to the main looper.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
