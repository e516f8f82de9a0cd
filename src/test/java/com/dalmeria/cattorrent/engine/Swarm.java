/*
 * Runs trackers and aria2c as child processes on loopback for integration tests, and makes the
 * content and torrent they share. The constructor picks an HTTP and a UDP port up front.
 * opentracker and trackerServer bind the HTTP port and block until it accepts connections, and
 * seeding aria2c instances announce to it. Each process started through run writes to its own log
 * under dir and is recorded, so close can kill it. content and sameContent share FILES, so a
 * download is checked file by file against the generated originals.
 */
package com.dalmeria.cattorrent.engine;

import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Test helper: loopback peers (opentracker, aria2c, TrackerServer), free ports, content and torrents. */
public final class Swarm implements Closeable {
    static final String[] FILES = {"a.bin", "sub/b.bin", "c.bin"};
    /**
     * Lengths of the FILES entries at the same index. With 32 KiB pieces the 203,334 bytes make 7
     * pieces, the last one short. Piece 3 (98,304 to 131,071) spans a.bin and sub/b.bin, and piece
     * 5 spans sub/b.bin and c.bin.
     */
    private static final int[] SIZES = {100_000, 70_001, 33_333};
    final File dir;
    public final int httpPort;
    final int udpPort;
    private final List<Process> processes = new ArrayList<>();

    public Swarm(File dir) throws IOException {
        this.dir = dir;
        // Found by briefly binding port 0. The socket is closed again before any tracker binds the
        // port.
        httpPort = freePort();
        // A separate probe for the UDP port that opentracker is given with -P.
        try (DatagramSocket s = new DatagramSocket(0)) {
            udpPort = s.getLocalPort();
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 90 seconds. fail throws, so a timeout ends the loop and
        // fails the test.
        for (long end = System.currentTimeMillis() + 90_000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    Process run(String log, String... command) throws IOException {
        // stdout and stderr are merged into dir/<log>.log. Recording the process lets close stop
        // it.
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, log + ".log")).start();
        processes.add(p);
        return p;
    }

    /** Three files of fixed random bytes, one in a subfolder, under parent/multi. */
    static File content(File parent) throws IOException {
        // The fixed seed gives the same bytes on every call, so content made under two parents is
        // identical.
        Random random = new Random(7);
        for (int i = 0; i < FILES.length; i++) {
            byte[] data = new byte[SIZES[i]];
            random.nextBytes(data);
            File f = new File(parent, "multi/" + FILES[i]);
            // Creates the "sub" folder needed by sub/b.bin.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
        }
        return new File(parent, "multi");
    }

    static boolean sameContent(File a, File b) throws IOException {
        for (String name : FILES) {
            File fb = new File(b, "multi/" + name);
            // A file missing under b, or any byte difference, gives false. Files under a must
            // exist, or readAllBytes throws.
            if (!fb.exists() || !Arrays.equals(Files.readAllBytes(new File(a, "multi/" + name).toPath()),
                    Files.readAllBytes(fb.toPath()))) return false;
        }
        return true;
    }

    /** A torrent of the content with 32 KiB pieces, made by mktorrent. */
    File torrent(File content, String announce) throws Exception {
        File out = new File(dir, "t.torrent");
        // -l 15 sets pieces of 2^15 = 32,768 bytes. waitFor blocks until mktorrent has exited, so
        // the torrent file is complete before it is returned.
        run("mktorrent", "mktorrent", "-l", "15", "-a", announce, "-o", out.getPath(), content.getPath()).waitFor();
        return out;
    }

    public void opentracker(String infoHashHex) throws Exception {
        // opentracker reads it as user nobody: outside the private test folder
        File whitelist = File.createTempFile("whitelist", null);
        whitelist.deleteOnExit();
        Files.write(whitelist.toPath(), (infoHashHex + "\n").getBytes());
        // Readable by all users, not only the owner.
        whitelist.setReadable(true, false);
        run("opentracker", "opentracker", "-i", "127.0.0.1", "-p", "" + httpPort, "-P", "" + udpPort,
                "-w", whitelist.getPath(), "-A", "127.0.0.1");
        await("opentracker", () -> canConnect(httpPort));
    }

    void trackerServer() throws Exception {
        // Starts TrackerServer in a new JVM from the running Java home, with the test classpath
        // and the port as its argument.
        run("trackerserver", new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "com.dalmeria.cattorrent.tracker.TrackerServer", "" + httpPort);
        await("TrackerServer", () -> canConnect(httpPort));
    }

    /**
     * aria2c downloading into folder and exiting, or seeding it unverified and announcing over HTTP
     * to opentracker whatever the torrent names (aria2c asks UDP trackers only with its DHT on);
     * options are further aria2c options.
     */
    public Process aria2(File torrent, File folder, boolean seed, String... options) throws IOException {
        // DHT and local peer discovery are off, so peers come only from trackers. Each instance
        // gets its own listen port.
        List<String> command = new ArrayList<>(Arrays.asList("aria2c", "--enable-dht=false", "--bt-enable-lpd=false",
                "--listen-port=" + freePort(), "--seed-ratio=0", "--disk-cache=0", "--file-allocation=none",
                "--summary-interval=0", "-d", folder.getPath(), torrent.getPath()));
        // A seeder drops the torrent's trackers and announces only to the HTTP tracker. A
        // downloader with seed time 0 exits once it is done.
        command.addAll(seed ? Arrays.asList("--bt-seed-unverified", "--bt-exclude-tracker=*",
                "--bt-tracker=http://127.0.0.1:" + httpPort + "/announce") : Arrays.asList("--seed-time=0"));
        // Extra options go last, after the defaults.
        command.addAll(Arrays.asList(options));
        return run(seed ? "aria2-seed" : "aria2-get", command.toArray(new String[0]));
    }

    /** Peers opentracker has seen (its stats page, open to the -A address). */
    int trackerPeers() {
        try {
            // Takes the first line of the stats page as the count. A failed connection or an
            // unparsable line gives 0, so a caller polling with await just tries again. A status
            // other than 200 still fails the test, because fail throws an Error.
            return Integer.parseInt(get("/stats?mode=peer").split("\n")[0].trim());
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    String get(String path) throws IOException {
        // ISO-8859-1 maps each byte to one char, so no byte is lost.
        return new String(getBytes(path, 200), "ISO-8859-1");
    }

    byte[] getBytes(String path, int expectedCode) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
        if (c.getResponseCode() != expectedCode) fail(path + " answered " + c.getResponseCode());
        // Bodies for codes of 400 and up come from the error stream, which may be null; that gives
        // an empty array.
        try (InputStream in = expectedCode < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    private static boolean canConnect(int port) {
        // Connects and closes at once. A refused connection is an IOException and gives false.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() {
        for (Process p : processes) {
            try {
                // Waiting after the kill makes each process exit before the next is stopped.
                p.destroyForcibly().waitFor();
            } catch (InterruptedException ignored) {
            }
        }
    }
}
