/*
 * Test helpers that play the phone against the TV app's controller server over loopback HTTP,
 * serve update files over HTTPS from this machine, and pump the Robolectric main looper while
 * background work finishes. call builds each request with an X-Pin header and returns the status
 * and raw body, and the short overload fills in the default PIN and UTF-8 JSON. UpdateSite makes
 * or reuses a PKCS12 key store and installs its SSL context as the JVM-wide default for
 * HttpsURLConnection. It then answers each request with whatever bytes the test put in its files
 * map under the path's last segment. Tests close it to free port 443.
 */
package id.telnevio.jwstv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Test helpers: the phone's HTTP calls, the update site on this machine and the main looper. */
final class Tv {
    /**
     * Taken from PairingPinPolicy so the tests follow whatever PIN a fresh install accepts until a
     * test replaces it.
     */
    static final String PIN = PairingPinPolicy.DEFAULT_PIN;

    private Tv() { }

    /**
     * The body is kept as raw bytes so binary replies, such as a backup archive, can be compared
     * or re-posted unchanged; text() decodes them as UTF-8 only on demand.
     */
    static final class Reply {
        final int code;
        final byte[] bytes;

        Reply(int code, byte[] bytes) {
            this.code = code;
            this.bytes = bytes;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** A request from the phone to the TV's controller server. */
    static Reply call(String method, String path, String pin, byte[] body) throws Exception {
        // Always loopback on the server's fixed port, so the activity under test must already have
        // its controller server listening.
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:" + TvControllerServer.PORT + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Pin", pin);
        // A null body sends no request body at all; setDoOutput is needed before getOutputStream,
        // or the stream cannot be opened.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
        }
        // getResponseCode sends the request and blocks until the status line arrives.
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and above, so error replies
        // are read from the error stream; that is what lets tests parse JSON errors carried by
        // 400, 401 and 500.
        try (InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Reply(code, read(input));
        }
    }

    static Reply call(String method, String path, String json) throws Exception {
        return call(method, path, PIN, json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Delegates to the server's own readAll so tests read streams the same way the server does.
     */
    static byte[] read(InputStream input) throws Exception {
        return TvControllerServer.readAll(input);
    }

    static byte[] read(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            return read(input);
        }
    }

    /** Runs the main looper until the condition holds, for work on background threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 passes with a 25 ms sleep each give about 10 s of waiting; idling the main looper on
        // each pass runs work the app has posted there before the condition is checked.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("condition not reached in 10 s");
    }

    /**
     * OnlineUpdate.BASE's host, served over HTTPS on 127.0.0.1:443 (the test's hosts file maps the
     * name here) with a key made for that name and trusted by the tests alone.
     */
    static final class UpdateSite implements AutoCloseable {
        /**
         * Keyed by bare file name; a concurrent map because the server's handler threads read it
         * while the test thread writes.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        private final HttpsServer server;

        UpdateSite() throws Exception {
            // Kept under target so keytool runs only when the store is missing, and later runs
            // reuse the same key.
            File store = new File("target/test-https.p12");
            if (!store.isFile()) {
                // The JDK's own keytool makes a self-signed RSA 2048 key whose subject and SAN
                // both name the update host, so hostname checks on the client pass.
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=downloads.example", "-ext", "SAN=dns:downloads.example",
                        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "testpass")
                        .inheritIO().start();
                if (keytool.waitFor() != 0) fail("keytool failed");
            }
            // One key store serves both as the server's key and as the client's only trust anchor,
            // so connections trust exactly this certificate.
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream input = new FileInputStream(store)) {
                keys.load(input, "testpass".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, "testpass".toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("SunX509");
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            // A static, process-wide setting: every later HttpsURLConnection in this JVM,
            // including the app's own update download, uses this context, which is why the app can
            // reach the local site at all.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/", exchange -> {
                String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
                byte[] body = files.get(name);
                // Unknown names get 404 with no body; length -1 also means no body, so an empty
                // stored file is sent as 200 with an empty body, and any other file with its exact
                // length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        @Override
        public void close() {
            // Delay 0 stops at once and releases the port for the next test.
            server.stop(0);
        }
    }
}
