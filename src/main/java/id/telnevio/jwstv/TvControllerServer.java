/*
 * The phone's way into the TV: a plain HTTP/1.1 server on a ServerSocket, one thread per
 * connection, answering JSON with Content-Length and Connection: close. Every request carries the
 * pairing PIN in the X-Pin header; the saved PIN starts as PairingPinPolicy.create(). Each route
 * hands on to the call of that job: the Handler (MainActivity) for config and media notices,
 * FullBackupManager for backup and restore, TartilRemoteManager, SmartUpdateManager,
 * OnlineUpdate's notification switch and JV31License.
 */
package id.telnevio.jwstv;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created and started by MainActivity. stop closes the listening socket, which ends the accept
 * loop.
 */
final class TvControllerServer {
    static final int PORT = 8765;
    private static final String TAG = "BASMALLA_CONTROLLER";
    /**
     * A separate preferences file from the activity's; it holds only the pairing PIN.
     */
    private static final String PREFS = "tv_controller";
    /**
     * 1 MiB, that is 1048576 bytes, checked against the declared Content-Length of JSON bodies.
     */
    private static final int JSON_LIMIT = 1024 * 1024;

    /** What the server changes on the TV; FullBackupManager calls the same members. */
    interface Handler {
        String config();
        String galleryDurationConfig();
        File audioDir();
        void apply(String json);
        void saveGalleryDurationConfig(String json);
        void mosqueLogoChanged();
        void videosChanged();
        void posterChanged();
        void galleryPhotoChanged(int slot, boolean removed);
        String activities();
        void activitiesChanged(String json);
    }

    private final Context context;
    private final Handler handler;
    private final TartilRemoteManager tartil;
    private final SmartUpdateManager smartUpdate;
    private final int port;
    /**
     * Written by start and read by stop, possibly from different threads, hence volatile.
     */
    private volatile ServerSocket server;

    TvControllerServer(Context context, Handler handler, TartilRemoteManager tartil,
                       SmartUpdateManager smartUpdate, int port) {
        this.context = context;
        this.handler = handler;
        this.tartil = tartil;
        this.smartUpdate = smartUpdate;
        this.port = port;
    }

    void start() throws IOException {
        // The bind happens on the caller's thread, so a bind failure reaches MainActivity as
        // IOException. Only the accept loop runs in the background.
        ServerSocket socket = new ServerSocket(port);
        server = socket;
        new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client), "Basmalla-Controller-Client").start();
                } catch (IOException error) {
                    // After stop closes the socket, accept throws and the loop ends without
                    // logging, because isClosed is then true.
                    if (!socket.isClosed()) Log.w(TAG, "Koneksi HP gagal diterima", error);
                }
            }
        }, "Basmalla-Controller").start();
    }

    void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) { }
    }

    /** The saved pairing PIN; a missing or malformed one is replaced by the default. */
    static String pin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pin = preferences.getString("pin", null);
        // Runs on every request. A generated PIN is saved at once, so later calls return the same
        // value until POST /api/pin replaces it.
        if (!PairingPinPolicy.validSaved(pin)) {
            pin = PairingPinPolicy.create();
            preferences.edit().putString("pin", pin).apply();
        }
        return pin;
    }

    /** Reads no more than the request's Content-Length from the connection. */
    private static final class Body extends FilterInputStream {
        /**
         * Bytes still allowed, starting at the declared Content-Length.
         */
        private long left;

        Body(InputStream input, long length) {
            super(input);
            left = length;
        }

        @Override
        public int read() throws IOException {
            // Reports end of stream once the limit is used up, even if the connection carries more
            // bytes.
            if (left <= 0) return -1;
            int value = super.read();
            if (value >= 0) left--;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (left <= 0) return -1;
            // Each read is capped at what is left. With a length of 10, a 32768-byte buffer
            // receives at most 10 bytes.
            int count = super.read(buffer, offset, (int) Math.min(length, left));
            if (count > 0) left -= count;
            return count;
        }
    }

    /**
     * Collects bytes up to '\n' and drops every '\r', then decodes them as UTF-8. End of stream
     * returns what was read so far, possibly "", which ends the header loop.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != '\n') if (value != '\r') line.write(value);
        return line.toString("UTF-8");
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32768];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    }

    /**
     * Also used by MainActivity.activities to read the activities file.
     */
    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    private static String error(String message) {
        try {
            // String.valueOf turns a null exception message into the text "null". The fallback
            // literal covers a failing put.
            return new JSONObject().put("ok", false).put("error", String.valueOf(message)).toString();
        } catch (JSONException ignored) {
            return "{\"ok\":false}";
        }
    }

    private static void send(OutputStream output, int status, String type, long length) throws IOException {
        // The reason phrase is only "OK" or "Error". Connection: close tells the phone that each
        // socket carries one request.
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.US_ASCII));
    }

    private static void json(OutputStream output, int status, String json) throws IOException {
        // Content-Length must count UTF-8 bytes, not characters, so the text is encoded first.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        send(output, status, "application/json; charset=utf-8", bytes.length);
        output.write(bytes);
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            // A phone that stalls for 30 seconds makes reads throw, and the connection is logged
            // and closed.
            socket.setSoTimeout(30000);
            InputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = new BufferedOutputStream(socket.getOutputStream());
            // The request line splits on spaces into method, target and protocol.
            String[] request = line(input).split(" ");
            Map<String, String> headers = new HashMap<>();
            // Headers run until the first empty line. Names are lowercased for lookup, and a
            // repeated header replaces the earlier one.
            for (String header = line(input); !header.isEmpty(); header = line(input)) {
                int colon = header.indexOf(':');
                if (colon > 0)
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
            }
            long length = 0;
            try {
                // A missing or non-numeric Content-Length counts as 0, which gives an empty body.
                length = Long.parseLong(headers.getOrDefault("content-length", "0"));
            } catch (NumberFormatException ignored) { }
            Body body = new Body(input, length);
            // The query string is dropped, so "/api/config?x=1" routes as "/api/config". A request
            // line without a target gives "", which ends at the 404 default.
            String path = request.length > 1 ? request[1].split("\\?", 2)[0] : "";
            try {
                // The PIN is checked before any route, unknown ones included. A missing X-Pin
                // header is null and answers 401.
                if (!pin(context).equals(headers.get("x-pin"))) json(output, 401, error("PIN pairing salah"));
                else route(request[0], path, body, length, output);
            } catch (JSONException error) {
                // Any JSONException, including the size limit in object, answers 400. Every other
                // failure answers 500 with its message.
                json(output, 400, error("JSON tidak valid: " + error.getMessage()));
            } catch (Exception error) {
                Log.w(TAG, "Permintaan " + path + " gagal", error);
                json(output, 500, error(error.getMessage()));
            }
            output.flush();
            // The rest of the body is read, so closing does not reset the answer on the phone.
            byte[] rest = new byte[32768];
            while (body.read(rest) != -1) { }
        } catch (IOException error) {
            Log.w(TAG, "Koneksi HP terputus", error);
        }
    }

    private JSONObject object(Body body, long length) throws IOException, JSONException {
        // The limit applies to the declared length before anything is read, so an oversized body
        // is refused without being buffered.
        if (length > JSON_LIMIT) throw new JSONException("lebih dari 1 MB");
        return new JSONObject(new String(readAll(body), StandardCharsets.UTF_8));
    }

    private String deviceId() {
        // The Android device ID is what the license status and activation are tied to.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void route(String method, String path, Body body, long length, OutputStream output) throws Exception {
        // Routes are matched on the method, a space and the path, for example "POST /api/config".
        switch (method + " " + path) {
            case "GET /api/config":
                json(output, 200, handler.config());
                return;
            case "POST /api/config":
                // Parsing and re-serialising checks the body. Invalid JSON fails with 400 before
                // anything is saved or reloaded.
                handler.apply(object(body, length).toString());
                json(output, 200, "{\"ok\":true}");
                return;
            case "POST /api/pin":
                // optString gives "" when the field is missing, and validNew then decides.
                String pin = object(body, length).optString("pin");
                if (!PairingPinPolicy.validNew(pin)) {
                    json(output, 400, error("PIN harus 6 digit dan tidak mudah ditebak"));
                    return;
                }
                // The new PIN applies from the next request; this answer still goes out on the
                // already checked connection.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("pin", pin).apply();
                json(output, 200, "{\"ok\":true}");
                return;
            case "GET /api/backup":
                // The zip is built as a file so its exact length can be sent as Content-Length. It
                // is deleted in finally, even when copying to the phone fails.
                File backup = FullBackupManager.make(context.getFilesDir(), handler);
                try (InputStream file = new FileInputStream(backup)) {
                    send(output, 200, "application/zip", backup.length());
                    copy(file, output);
                } finally {
                    backup.delete();
                }
                return;
            case "POST /api/restore":
                // The length is passed as an int, capped at Integer.MAX_VALUE.
                json(output, 200, FullBackupManager.restore(context.getFilesDir(), handler, body,
                        (int) Math.min(length, Integer.MAX_VALUE)).toString());
                return;
            case "GET /api/tartil/sources":
                json(output, 200, tartil.sources());
                return;
            case "GET /api/tartil/library":
                json(output, 200, tartil.library());
                return;
            case "GET /api/tartil/status":
                json(output, 200, tartil.status());
                return;
            case "POST /api/tartil/import":
                json(output, 200, tartil.importFiles(object(body, length).toString()));
                return;
            case "POST /api/tartil/action":
                json(output, 200, tartil.action(object(body, length).toString()));
                return;
            case "POST /api/update":
                json(output, 200, smartUpdate.start());
                return;
            case "GET /api/update":
                json(output, 200, smartUpdate.status());
                return;
            case "POST /api/update/notifications":
            case "GET /api/update/notifications":
                // Both methods share this case. Only POST changes the setting, and both answer
                // with the current value.
                if ("POST".equals(method)) OnlineUpdate.notifications(context, object(body, length).getBoolean("enabled"));
                json(output, 200, new JSONObject().put("ok", true)
                        .put("enabled", OnlineUpdate.notifications(context)).toString());
                return;
            case "GET /api/license":
                String device = deviceId();
                json(output, 200, new JSONObject().put("ok", true).put("deviceId", device)
                        .put("status", JV31License.status(context, device)).toString());
                return;
            case "POST /api/license":
                String result = JV31License.activate(context, deviceId(), object(body, length).optString("token"));
                // Only the exact result "AKTIF PERMANEN" counts as success. Any other result text
                // goes back as a 400 error.
                if ("AKTIF PERMANEN".equals(result))
                    json(output, 200, new JSONObject().put("ok", true).put("status", result).toString());
                else json(output, 400, error(result));
                return;
            default:
                json(output, 404, error("Rute tidak dikenal: " + method + " " + path));
        }
    }
}
