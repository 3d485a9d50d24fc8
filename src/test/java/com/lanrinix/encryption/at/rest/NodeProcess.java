/*
 * Runs a real node as a child process through the project's start script and drives it over HTTP
 * for the tests. start picks free ports, appends the node's combined output to node.log in its
 * home, and polls cluster health until it gets a 200 or three minutes pass. call, ok and log need
 * a started node. start can run again on the same object after stop or kill, reusing home and
 * settings but taking new ports. close kills a process that is still running, so
 * try-with-resources ends a node left alive. keySettings and filesHolding are static helpers that
 * tests use to configure keys and scan the disk.
 */
package com.lanrinix.encryption.at.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A real node started through stubs/start-node.sh as a child process, on free local ports, with
 * its home in a folder of the test's; talked to over HTTP on 127.0.0.1.
 */
public final class NodeProcess implements AutoCloseable {

    /**
     * Project root, taken from the project.dir system property or else the working directory, used
     * to find stubs/start-node.sh.
     */
    private static final Path PROJECT = Path.of(System.getProperty("project.dir", ".")).toAbsolutePath();
    /**
     * A single client shared by every node; it holds no per-node state because the port is part of
     * each URI.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    final Path home;
    private final List<String> settings;
    /**
     * Set by each start; stop, kill and close act on the latest process.
     */
    private Process process;
    /**
     * Chosen anew by each start, so a restarted node answers on a different port and call targets
     * the current one.
     */
    private int httpPort;

    NodeProcess(Path home, List<String> settings) {
        this.home = home;
        this.settings = settings;
    }

    /** The -E settings of a fresh RSA key pair of the given size. */
    static List<String> keySettings(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        KeyPair pair = generator.generateKeyPair();
        // getEncoded gives X.509 for the public key and PKCS#8 for the private key; base64 lets
        // them pass as a single -E argument.
        return List.of("-Eencryption_at_rest.public_cluster_key=" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
            "-Eencryption_at_rest.private_cluster_key=" + Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
    }

    NodeProcess start() throws Exception {
        // Creates the home on the first start; ES_HOME points here, so data and node.log end up
        // inside the test's folder.
        Files.createDirectories(home);
        // ServerSocket(0) asks the OS for a free port; that socket is closed again before the node
        // binds the port.
        httpPort = freePort();
        List<String> command = new ArrayList<>(List.of("bash", PROJECT.resolve("stubs/start-node.sh").toString(),
            "-Ehttp.port=" + httpPort, "-Etransport.port=" + freePort()));
        command.addAll(settings);
        // stderr is merged into stdout and appended, so node.log keeps the output of every start
        // of this home and log() can show why a start failed.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("node.log").toFile()));
        builder.environment().put("ES_HOME", home.toString());
        // Fixed 512 MB heap for the node's JVM.
        builder.environment().put("ES_JAVA_OPTS", "-Xms512m -Xmx512m");
        process = builder.start();
        // Polls every 500 ms for up to three minutes; if the process exits early, the wait ends at
        // once and the exception carries the log.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
        while (System.nanoTime() < deadline) {
            if (!process.isAlive()) {
                throw new IllegalStateException("the node stopped while starting:\n" + log());
            }
            try {
                // A 200 from cluster health means HTTP is up; a refused connection throws
                // IOException, which only means the loop keeps waiting.
                if (call("GET", "/_cluster/health", null).startsWith("200 ")) {
                    return this;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("the node did not start:\n" + log());
    }

    /** "STATUS BODY" of a request with an optional JSON body. */
    String call(String method, String path, String json) throws IOException, InterruptedException {
        // A null body is sent as no body at all, not as an empty string.
        return call(method, path, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    /** "STATUS BODY" of a request with an optional body of the given content type. */
    String call(String method, String path, String contentType, byte[] body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
            .header("Content-Type", contentType)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Status and body joined by one space, so tests can use startsWith("200 ") or compare
        // whole strings.
        return response.statusCode() + " " + response.body();
    }

    /** Like call, and asserts a 200 or 201. */
    String ok(String method, String path, String json) throws IOException, InterruptedException {
        String response = call(method, path, json);
        // Checks only the first digit, so any 2xx passes; the whole response becomes the failure
        // message.
        assertEquals("2", response.substring(0, 1), response);
        return response;
    }

    String log() throws IOException {
        return Files.readString(home.resolve("node.log"));
    }

    /** A stop with SIGTERM, which closes the node. */
    void stop() throws InterruptedException {
        // destroy sends SIGTERM so the node can shut down in order; the wait is capped at one
        // minute and returns even if the process is still alive.
        process.destroy();
        process.waitFor(1, TimeUnit.MINUTES);
    }

    /** A crash: SIGKILL, nothing flushed. */
    void kill() throws InterruptedException {
        // waitFor with no limit blocks until the killed process is gone, so a following start
        // finds the old process ended.
        process.destroyForcibly().waitFor();
    }

    @Override
    public void close() throws InterruptedException {
        // Only a live process is killed, so close after stop, or before any start, does nothing.
        if (process != null && process.isAlive()) {
            kill();
        }
    }

    /** The files under root whose bytes hold the text. */
    public static List<Path> filesHolding(Path root, String text) throws IOException {
        byte[] needle = text.getBytes(StandardCharsets.UTF_8);
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).filter(file -> {
                try {
                    byte[] bytes = Files.readAllBytes(file);
                    // Tries the needle at every offset; a file shorter than the needle gives an
                    // empty range and never matches. For example, 10 bytes and a 4-byte needle
                    // check offsets 0 through 6.
                    return IntStream.rangeClosed(0, bytes.length - needle.length)
                        .anyMatch(i -> Arrays.equals(bytes, i, i + needle.length, needle, 0, needle.length));
                } catch (IOException e) {
                    // The lambda cannot throw IOException, so it is wrapped and leaves through
                    // toList.
                    throw new UncheckedIOException(e);
                }
            }).toList();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
