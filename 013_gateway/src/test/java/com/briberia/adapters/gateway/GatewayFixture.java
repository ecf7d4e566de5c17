package com.briberia.adapters.gateway;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.adapters.agent.spi.TestLaunch;

/** The program as conf/ starts it, with the agents whose lines hold one of the parts, and a client of the gateway. */
class GatewayFixture implements Closeable {
    static final int PORT = 5555;

    final Socket socket;
    final BufferedReader in;
    final PrintWriter out;

    /** Connects, once the gateway listens. */
    GatewayFixture() throws Exception {
        socket = await("the gateway", () -> {
            try {
                return new Socket("127.0.0.1", PORT);
            } catch (IOException notYet) {
                return null;
            }
        });
        socket.setSoTimeout(15000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    /** Sends the line and gives the reply line. */
    String send(String line) throws IOException {
        out.println(line);
        return in.readLine();
    }

    /** Sends the line until the reply is not a nack (for what the gateway reaches in the background). */
    String await(String line) throws Exception {
        String reply = send(line);
        for (long end = System.currentTimeMillis() + 10000; reply.equals("<nack/>"); reply = send(line)) {
            assertTrue("Timed out on " + line, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        return reply;
    }

    public void close() throws IOException {
        socket.close();
    }

    static AgentLauncher launch(List<String> settings, String... parts) throws Exception {
        Path conf = Files.createTempDirectory("conf");
        TestLaunch.writeSettings(conf, settings);
        return TestLaunch.startAgents(conf, parts);
    }

    static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }
}
