/*
 * Runs one self-update of this app on a background thread and reports its progress as JSON.
 * start() claims the busy flag and starts run(), which reads the update manifest, checks the
 * package name and version, and downloads the APK while hashing it. It then verifies the hash and
 * signature, waits until the activity reports a safe moment, and passes the file to install().
 * Every step goes through set(), which updates the volatile fields and saves them to shared
 * preferences, so status() reads memory while busy and preferences otherwise. shutdown() makes the
 * worker stop at its next check.
 */
package id.telnevio.jwstv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class SmartUpdateManager {
    /**
     * Preferences file behind save(); status() reads its state, message, progress and target keys
     * whenever no update is running.
     */
    static final String PREFS = "smart_update_state";

    private final MainActivity activity;
    /**
     * Guards the check-and-set of busy in start() and its reset at the end of run(), so at most
     * one worker thread exists.
     */
    private final Object lock = new Object();
    /**
     * True from start() until run() finishes; while it is true, status() reports the in-memory
     * fields instead of the saved ones.
     */
    private volatile boolean busy = false;
    /**
     * Set only by shutdown() and never cleared here, so any later run also stops at its download
     * or waiting check.
     */
    private volatile boolean closed = false;
    private volatile String state = "idle";
    private volatile String message = "Belum ada pembaruan yang diminta";
    private volatile int progress = 0;
    /**
     * Target versionCode from the manifest, 0 until known; it is saved under the "target" key.
     */
    private volatile int version = 0;
    private volatile String versionName = "";

    SmartUpdateManager(MainActivity activity) {
        this.activity = activity;
    }

    static void save(Context context, String state, String message,
                     int progress, int version) {
        // apply() writes to disk asynchronously, but reads through the same preferences object see
        // the new values at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("state", state)
                .putString("message", message)
                .putInt("progress", progress)
                .putInt("target", version)
                .apply();
    }

    private void set(String nextState, String nextMessage, int nextProgress) {
        state = nextState;
        message = nextMessage;
        // Clamped to 0..100, so 130 is stored as 100 and -5 as 0.
        progress = Math.max(0, Math.min(100, nextProgress));
        save(activity, state, message, progress, version);
    }

    void shutdown() {
        closed = true;
    }

    private int installedVersion() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception error) {
            // -1 never satisfies installed >= target for a positive target, so a failed lookup
            // never marks an update installed.
            return -1;
        }
    }

    String status() {
        try {
            SharedPreferences preferences = activity.getSharedPreferences(
                    PREFS,
                    Context.MODE_PRIVATE
            );

            // While busy, the worker's live fields win; afterwards the saved values let status
            // survive a restart of the activity.
            String currentState = busy
                    ? state
                    : preferences.getString("state", "idle");
            String currentMessage = busy
                    ? message
                    : preferences.getString(
                    "message",
                    "Belum ada pembaruan"
            );
            int target = busy
                    ? version
                    : preferences.getInt("target", 0);
            int installed = installedVersion();

            // The target version is already installed, so the pending install finished.
            if (target > 0 && installed >= target
                    && ("installing".equals(currentState)
                    || "needs_tv".equals(currentState)
                    || "pending".equals(currentState))) {
                currentState = "installed";
                currentMessage = "Basmalla TV telah diperbarui";
                save(
                        activity,
                        currentState,
                        currentMessage,
                        100,
                        target
                );
            }

            return new JSONObject()
                    .put("ok", true)
                    .put("state", currentState)
                    .put("message", currentMessage)
                    .put("progress", busy
                            ? progress
                            : preferences.getInt("progress", 0))
                    .put("targetVersion", target)
                    .put("targetName", versionName)
                    .put("installedVersion", installed)
                    .put("needsTv",
                            "needs_tv".equals(currentState)
                                    || "permission_required".equals(currentState))
                    .toString();
        } catch (Exception error) {
            // Any failure while building the JSON yields this fixed error object instead of an
            // exception.
            return "{\"ok\":false,\"message\":\"Status tidak tersedia\"}";
        }
    }

    String start() {
        synchronized (lock) {
            // A second caller does not start another worker and gets the current status instead.
            if (busy) return status();
            busy = true;
            // Cleared so status() does not show the target of an earlier run.
            version = 0;
            versionName = "";
            set("checking", "Memeriksa versi SINAR MEDIA", 0);
        }
        // Network I/O, hashing and the waiting loop run off the caller's thread.
        Thread thread = new Thread(this::run, "Basmalla-Smart-Update");
        thread.start();
        return status();
    }

    private void run() {
        File apk = null;
        try {
            JSONObject manifest = OnlineUpdate.manifest();
            JSONObject metadata = manifest.optJSONObject("tv");
            // A manifest without a "tv" section ends the run through the failure path.
            if (metadata == null)
                throw new IOException("Informasi pembaruan TV tidak tersedia");

            PackageManager packageManager =
                    activity.getPackageManager();
            PackageInfo installed = packageManager.getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_SIGNATURES
            );
            // Rejects a manifest entry meant for a different package before anything is
            // downloaded.
            if (!activity.getPackageName().equals(
                    metadata.getString("packageName")
            ))
                throw new IOException("Paket APK tidak cocok");

            version = metadata.getInt("versionCode");
            versionName = metadata.optString("versionName", "");
            // With manifest version 12 and installed version 12, the run ends as "latest"; the
            // finally block still clears busy.
            if (version <= installed.versionCode) {
                set("latest", "Basmalla TV sudah menggunakan versi terbaru", 100);
                return;
            }

            String file = metadata.getString("file");
            String sha256 = metadata.getString("sha256");
            long size = metadata.getLong("size");
            // The name may only contain letters, digits, underscore and hyphen before ".apk", so
            // it cannot add path segments to the URL; the size must be 1..300,000,000 bytes.
            if (!file.matches("[A-Za-z0-9_-]+\\.apk")
                    || !sha256.matches("[a-fA-F0-9]{64}")
                    || size <= 0 || size > 300_000_000L)
                throw new IOException("Metadata APK tidak valid");

            File updateDirectory = new File(activity.getCacheDir(), "updates");
            if (!updateDirectory.exists() && !updateDirectory.mkdirs())
                throw new IOException("Memori cache tidak tersedia");
            // A unique temporary name under cache/updates keeps concurrent or leftover files
            // apart.
            apk = File.createTempFile("smart-", ".apk", updateDirectory);

            set("downloading", "Mengunduh APK resmi", 0);
            // The hash is computed while streaming, so the file is never read a second time for
            // verification.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection connection = OnlineUpdate.connect(
                    OnlineUpdate.BASE + file
            );
            try (InputStream input = connection.getInputStream();
                 BufferedOutputStream output = new BufferedOutputStream(
                         new FileOutputStream(apk)
                 )) {
                byte[] buffer = new byte[32768];
                long total = 0;
                int last = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per 32 KB chunk, so shutdown() interrupts a download within one
                    // read.
                    if (closed) throw new IOException("Proses update dihentikan");
                    total += read;
                    // Stops as soon as the stream passes the declared size instead of after the
                    // whole body.
                    if (total > size)
                        throw new IOException("Ukuran APK tidak sesuai");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    // total*100 is done in long arithmetic, so it cannot overflow within the size
                    // cap; 250,000 of 1,000,000 bytes gives 25.
                    int downloaded = (int) ((total * 100) / size);
                    // Saves only when the whole percentage changes, which means at most about 101
                    // preference writes per download.
                    if (downloaded != last) {
                        last = downloaded;
                        set("downloading",
                                "Mengunduh APK resmi (" + downloaded + "%)",
                                downloaded);
                    }
                }
                // A stream that ends early is rejected, and together with the check above the file
                // has exactly the declared size.
                if (total != size)
                    throw new IOException("Download APK tidak lengkap");
            } finally {
                connection.disconnect();
            }

            set("verifying", "Memverifikasi SHA-256 dan tanda tangan APK", 100);
            StringBuilder calculated = new StringBuilder();
            // Masking with 0xff makes a byte of -1 print as "ff" instead of a negative number.
            for (byte item : digest.digest())
                calculated.append(String.format(Locale.US, "%02x", item & 0xff));
            if (!sha256.equalsIgnoreCase(calculated.toString()))
                throw new IOException("SHA-256 tidak sesuai");
            // Signature checking is done by OnlineUpdate with the installed package info read
            // using GET_SIGNATURES.
            OnlineUpdate.verifyDownloadedApk(
                    packageManager,
                    apk,
                    metadata,
                    installed
            );

            set("waiting_prayer",
                    "Menunggu dashboard aman (bukan saat adzan, iqomah, atau Jumat)",
                    100);
            // Wait until the dashboard reports a moment where installing won't disturb it.
            while (!closed && !safeWindow())
                SystemClock.sleep(10_000);
            // The waiting loop also exits when shutdown() is called; in that case nothing is
            // installed.
            if (closed)
                throw new IOException("Proses update dihentikan");

            // When install() falls back, it renames the file first, so the delete below finds
            // nothing and the renamed copy stays for the system installer.
            install(apk);
            apk.delete();
            apk = null;
        } catch (Exception error) {
            set("failed", error.getMessage() == null
                    ? "Update gagal"
                    : error.getMessage(), progress);
        } finally {
            // A non-null apk means the run failed before installing, so the temporary file is
            // removed.
            if (apk != null) apk.delete();
            synchronized (lock) {
                busy = false;
            }
        }
    }

    /**
     * Polled every 10 seconds; the activity's own isSafeForSmartUpdate() decides which moments
     * count as safe.
     */
    private boolean safeWindow() {
        return !closed
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && activity.isSafeForSmartUpdate();
    }

    private void install(File apk) throws Exception {
        // From Android 8 the app needs the per-app permission to install packages before it can
        // use the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager()
                .canRequestPackageInstalls()) {
            set("permission_required",
                    "Android perlu izin instalasi aplikasi dari Basmalla TV. Buka pengaturan izin pada STB, lalu ulangi dari HP.",
                    100);
            // The settings screen is opened on the UI thread; if that fails, the state just stays
            // "permission_required".
            activity.runOnUiThread(() -> {
                try {
                    Intent settings = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())
                    );
                    activity.startActivity(settings);
                } catch (Exception ignored) {}
            });
            // Returns without installing; run() then deletes the downloaded file.
            return;
        }

        set("installing", "Mengirim APK terverifikasi ke sistem Android", 100);
        PackageInstaller installer =
                activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL
                );
        // Limits the session to this app's own package name.
        parameters.setAppPackageName(activity.getPackageName());
        parameters.setSize(apk.length());
        // On API 31+ this asks the system to install without a confirmation prompt where the
        // platform allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            parameters.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            );

        int sessionId;
        try {
            sessionId = installer.createSession(parameters);
        } catch (Exception error) {
            // If no session can be created, the APK goes to the system installer screen instead.
            compatibilityInstaller(apk);
            return;
        }

        boolean committed = false;
        try (PackageInstaller.Session session =
                     installer.openSession(sessionId)) {
            try (InputStream input =
                         new BufferedInputStream(new FileInputStream(apk));
                 OutputStream output =
                         session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1)
                    output.write(buffer, 0, read);
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(output);
            }
            Intent result = new Intent(
                    activity,
                    SmartUpdateInstallReceiver.class
            );
            result.setAction(
                    "id.telnevio.jwstv.SMART_UPDATE_RESULT"
            );
            // Lets the result receiver know which version this session was meant to install.
            result.putExtra("targetVersion", version);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags |= PendingIntent.FLAG_MUTABLE;
            // Using sessionId as the request code gives each session its own PendingIntent;
            // FLAG_MUTABLE on API 31+ lets the system add result extras.
            PendingIntent resultIntent =
                    PendingIntent.getBroadcast(
                            activity,
                            sessionId,
                            result,
                            flags
                    );
            session.commit(resultIntent.getIntentSender());
            committed = true;
            set("pending",
                    "Sistem Android sedang memproses instalasi", 100);
        } catch (Exception error) {
            // Session install failed; fall back to the system installer UI on the TV.
            try {
                // Drops the half-written session before the compatibility path takes over the
                // file.
                installer.abandonSession(sessionId);
            } catch (Exception ignored) {}
            compatibilityInstaller(apk);
        } catch (Error error) {
            // Errors are rethrown rather than handled, and the session is abandoned only if the
            // commit has not happened yet.
            if (!committed) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {}
            }
            throw error;
        }
    }

    private void compatibilityInstaller(File source) throws Exception {
        File installFile = new File(
                source.getParentFile(),
                "update-" + System.currentTimeMillis() + ".apk"
        );
        // The file keeps its directory but gets a timestamped name; if the rename fails, the run
        // goes to the failure path.
        if (!source.renameTo(installFile))
            throw new IOException("Pemindahan APK untuk installer kompatibilitas gagal");
        set("needs_tv",
                "Firmware memerlukan installer Android di layar TV", 100);
        // The content URI uses the package name plus ".update" as its authority and the file name
        // as its path; if the installer cannot be opened, the state becomes "failed".
        activity.runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse(
                        "content://"
                                + activity.getPackageName()
                                + ".update/"
                                + installFile.getName()
                );
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        uri,
                        "application/vnd.android.package-archive"
                );
                // Gives the installer read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            } catch (Exception error) {
                set("failed",
                        "Installer Android tidak dapat dibuka: "
                                + error.getClass().getSimpleName(),
                        100);
            }
        });
    }
}
