/*
 * Makes sure a stub HTTPS server answers before tests use it. ensureRunning first probes port 443
 * on the address the host name resolves to, and launches the server script in a child JVM from the
 * working directory only when nothing answers. A daemon thread echoes the child's combined output
 * and releases a latch when the ready line appears. So ensureRunning returns only once the server
 * says it is up, or throws after 90 seconds. The launched process is kept in a static field and
 * destroyed by a shutdown hook.
 */
package com.midato.dictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the backend stand-in (stubs/server/StubServer.java) as its own process when it is not
 * already listening: on the address the hosts file (stubs/hosts) gives the code's hosts, port 443.
 */
final class StubServerProcess {
    /**
     * Set only when this class launches the server; stays null when one was already listening.
     */
    private static Process process;

    private StubServerProcess() {}

    /**
     * Synchronized so two callers cannot both find the port closed and start two servers; a later
     * caller's probe finds the first one's server already up.
     */
    static synchronized void ensureRunning() throws Exception {
        InetAddress address = InetAddress.getByName("gateway.example");
        if (listening(address)) return;
        File root = new File(System.getProperty("user.dir"));
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StubServer.java", address.getHostAddress())
                .directory(root).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[stub server] " + line);
                    // Counting down on the ready line, not on process start, keeps tests from
                    // connecting before the server binds; the loop keeps draining output
                    // afterwards so the child does not stall on a full pipe.
                    if (line.contains("stub server ready")) ready.countDown();
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(90, TimeUnit.SECONDS)) throw new IllegalStateException("stub server did not start");
    }

    private static boolean listening(InetAddress address) {
        try (Socket socket = new Socket()) {
            // A 500 ms connect timeout; any exception, whether refusal or timeout, counts as not
            // listening.
            socket.connect(new InetSocketAddress(address, 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
