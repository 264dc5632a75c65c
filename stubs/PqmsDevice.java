/*
 * A stand-in for the PQMS device, which can't be had here: a small TCP server to run the app against.
 * Run: java stubs/PqmsDevice.java [port]   (127.0.0.1, port 80 unless given; below 1024 needs root)
 * It serves one client after another and answers each request line from its own state:
 *   livedata    66 ';'-separated numbers: per phase volts (36-38), amps (39-41) and power factor
 *               (62-64), which drift a little each poll, kW = V*A*pf/1000 (9-11), kVA = V*A/1000
 *               (12-14), total kW (4) and kVA (8), average pf (15), the averages of total kW (1-3),
 *               total kVA (5-7) and average pf (16-18) over the last 5, 10 and 15 polls, and the
 *               load in % of RATED_KVA (65); the other places are 0
 *   STATUS      STATUS;<signal level %>;<CT R>;<CT Y>;<CT B>, a CT being OK, or OPEN with no current
 *   @SSID?      READ;<ssid>;<password>
 *   WIFI=s;p;   stores the SSID and password and answers WIFI;UPDATED
 *   Disconnect  closes the connection
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PqmsDevice {
    static final double RATED_KVA = 30;
    static final Random random = new Random();
    static double[] volts = {230, 231, 229}, amps = {10, 12, 8}, pf = {0.95, 0.9, 0.92};
    static final LinkedList<double[]> polls = new LinkedList<>(); // {total kW, total kVA, average pf}, newest first
    static int signal = 70;
    static String ssid = "PQMS", password = "12345678";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("PQMS stand-in device on 127.0.0.1:" + port);
        while (true) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                for (String line; (line = in.readLine()) != null && !line.equals("Disconnect"); ) {
                    String reply = answer(line);
                    if (reply != null)
                        out.println(reply);
                }
            } catch (IOException e) {
                System.out.println("client dropped: " + e.getMessage());
            }
        }
    }

    static String answer(String request) {
        System.out.println("> " + request);
        if (request.equals("livedata"))
            return livedata();
        if (request.equals("STATUS")) {
            signal = Math.max(0, Math.min(100, signal + random.nextInt(5) - 2));
            return "STATUS;" + signal + ";" + ct(0) + ";" + ct(1) + ";" + ct(2);
        }
        if (request.equals("@SSID?"))
            return "READ;" + ssid + ";" + password;
        String[] wifi = request.split("[=;]");
        if (wifi.length == 3 && wifi[0].equals("WIFI")) {
            ssid = wifi[1];
            password = wifi[2];
            return "WIFI;UPDATED";
        }
        return null;
    }

    static String ct(int phase) {
        return amps[phase] > 0.5 ? "OK" : "OPEN";
    }

    static double drift(double value, double step, double min, double max) {
        return Math.max(min, Math.min(max, value + (random.nextDouble() * 2 - 1) * step));
    }

    static String livedata() {
        double[] f = new double[66];
        double kw = 0, kva = 0, pfs = 0;
        for (int p = 0; p < 3; p++) {
            volts[p] = drift(volts[p], 1, 210, 250);
            amps[p] = drift(amps[p], 0.5, 0, 40);
            pf[p] = drift(pf[p], 0.01, 0.7, 1);
            f[36 + p] = volts[p];
            f[39 + p] = amps[p];
            f[62 + p] = pf[p];
            f[9 + p] = volts[p] * amps[p] * pf[p] / 1000;
            f[12 + p] = volts[p] * amps[p] / 1000;
            kw += f[9 + p];
            kva += f[12 + p];
            pfs += pf[p];
        }
        f[4] = kw;
        f[8] = kva;
        f[15] = pfs / 3;
        polls.addFirst(new double[] {kw, kva, pfs / 3});
        if (polls.size() > 15)
            polls.removeLast();
        for (int i = 0; i < 3; i++) {
            f[1 + i] = average(0, 5 * (i + 1));
            f[5 + i] = average(1, 5 * (i + 1));
            f[16 + i] = average(2, 5 * (i + 1));
        }
        f[65] = 100 * kva / RATED_KVA;
        List<String> line = new ArrayList<>();
        for (double value : f)
            line.add(String.format(Locale.ROOT, "%.3f", value));
        return String.join(";", line);
    }

    /** The average of polls' value k over the last n polls, or over all of them while fewer. */
    static double average(int k, int n) {
        double sum = 0;
        int count = Math.min(n, polls.size());
        for (int i = 0; i < count; i++)
            sum += polls.get(i)[k];
        return sum / count;
    }
}
