/*
 * Checks a JSON manifest on a fixed update server for an entry under a caller-given key. When that
 * entry's versionCode is higher than the installed one, it offers the APK, downloads it, verifies
 * it and opens it with the system installer. Network work runs on new threads; results return
 * through runOnUiThread, and every dialog is skipped once the Activity is finishing or destroyed.
 * start is the interactive path, with progress and error dialogs; checkSilent only calls Found
 * when notifications are enabled and the metadata passes. The notification switch is kept in the
 * "online_update" preferences.
 */
package id.telnevio.jwstv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class OnlineUpdate {
    public static final String BASE = "https://downloads.example/updates/jv31/";

    /**
     * Only URLs under BASE are opened, and redirects are not followed, so a response cannot come
     * from outside that prefix. getResponseCode sends the request; anything other than 200
     * disconnects and throws "HTTP <code>", and on success the caller must disconnect.
     */
    static HttpURLConnection connect(String url) throws Exception {
        if (!url.startsWith(BASE)) throw new java.io.IOException("URL tidak diizinkan");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = c.getResponseCode();
            c.disconnect();
            throw new java.io.IOException("HTTP " + code);
        }
        return c;
    }

    /**
     * Reads in 4096-byte chunks and throws as soon as the total exceeds 65536 bytes, so at most
     * 65536 bytes are ever parsed, decoded as UTF-8.
     */
    public static JSONObject manifest() throws Exception {
        HttpURLConnection connection = connect(BASE + "version.json");
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int read = input.read(buffer);
                if (read == -1)
                    break;
                output.write(buffer, 0, read);
                if (output.size() > 65536)
                    throw new java.io.IOException("Manifest terlalu besar");
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Defaults to true when the preference has never been saved.
     */
    public static boolean notifications(Context c) {
        return c.getSharedPreferences("online_update", Context.MODE_PRIVATE).getBoolean("notifications", true);
    }

    public static void notifications(Context c, boolean enabled) {
        c.getSharedPreferences("online_update", Context.MODE_PRIVATE).edit().putBoolean("notifications", enabled).apply();
    }

    /**
     * Every failure is swallowed, so the caller hears nothing unless an update qualifies. The
     * rules match start, except that the package check uses the installed PackageInfo. For
     * example, a manifest versionCode of 12 against an installed 12 returns without a callback. On
     * the UI thread, the Activity state and the preference are checked again, since either may
     * change while the request runs.
     */
    static void checkSilent(Activity a, String key, Found found) {
        if (!notifications(a)) return;
        new Thread(() -> {
            try {
                JSONObject all = manifest();
                if (all.has("error")) return;
                JSONObject u = all.optJSONObject(key);
                if (u == null) return;
                PackageInfo p = a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNATURES);
                if (u.getInt("versionCode") <= p.versionCode || !p.packageName.equals(u.getString("packageName")) || !u.getString("sha256").matches("[a-fA-F0-9]{64}") || u.getLong("size") <= 0 || u.getLong("size") > 300000000L || !u.getString("file").matches("[a-zA-Z0-9_-]+\\.apk")) return;
                a.runOnUiThread(() -> { if (!a.isDestroyed() && !a.isFinishing() && notifications(a)) found.accept(u, p); });
            } catch (Exception ignored) {}
        }).start();
    }

    interface Found {
        void accept(JSONObject update, PackageInfo currentPackage);
    }

    /**
     * Shows a non-cancelable wait dialog, then does the manifest request and version checks off
     * the UI thread. Every outcome dismisses the dialog: "latest", an offer dialog, or an error
     * message.
     */
    public static void start(Activity a, String key) {
        if (a.isFinishing() || a.isDestroyed())
            return;
        ProgressDialog wait = new ProgressDialog(a);
        wait.setMessage("Memeriksa pembaruan aplikasi...");
        wait.setCancelable(false);
        wait.show();
        new Thread(() -> {
            try {
                JSONObject all = manifest();
                if (all.has("error"))
                    throw new java.io.IOException("Server tidak tersedia");
                JSONObject update = all.optJSONObject(key);
                // If the key is missing or JSON null, the app is treated as up to date; if it is
                // present but not an object, the metadata is reported as invalid.
                if (update == null) {
                    if (all.has(key) && !all.isNull(key))
                        throw new java.io.IOException("Format pembaruan tidak valid");
                    a.runOnUiThread(() -> {
                        wait.dismiss();
                        latest(a);
                    });
                    return;
                }
                PackageInfo current = a.getPackageManager().getPackageInfo(a.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                int newCode = update.getInt("versionCode");
                // A manifest whose packageName differs from this app's, or whose versionCode is
                // not positive, is reported as an error rather than as "latest".
                if (newCode <= 0 || !update.getString("packageName").equals(a.getPackageName()))
                    throw new java.io.IOException("Metadata tidak valid");
                if (newCode <= current.versionCode) {
                    a.runOnUiThread(() -> {
                        wait.dismiss();
                        latest(a);
                    });
                    return;
                }
                String sha256 = update.getString("sha256");
                long size = update.getLong("size");
                String name = update.getString("file");
                // The size must be 1 to 300,000,000 bytes, and the file name must be one path
                // segment of letters, digits, '_' or '-' ending in ".apk". download checks this
                // again before building the URL.
                if (!sha256.matches("[a-fA-F0-9]{64}") || size <= 0 || size > 300000000L
                        || !name.matches("[a-zA-Z0-9_-]+\\.apk"))
                    throw new java.io.IOException("Metadata APK tidak valid");
                a.runOnUiThread(() -> {
                    wait.dismiss();
                    if (a.isFinishing() || a.isDestroyed()) return;
                    new AlertDialog.Builder(a).setTitle("PEMBARUAN TERSEDIA")
                            .setMessage("Versi terbaru Basmalla telah tersedia!\n\nVersi: "
                                    + update.optString("versionName") + "\n" + update.optString("date") + "\n"
                                    + update.optString("notes") + "\n\nInstal hanya di luar waktu ibadah.")
                            .setNegativeButton("NANTI", null).setPositiveButton("UPDATE SEKARANG",
                                    (d, w) -> download(a, update, current))
                            .show();
                });
            } catch (Exception e) {
                android.util.Log.w("BasmallaUpdate", "Pemeriksaan pembaruan gagal", e);
                a.runOnUiThread(() -> {
                    wait.dismiss();
                    // Only unknown-host, connect and timeout exceptions get the
                    // check-your-connection text; everything else, including HTTP errors, gets the
                    // generic retry text.
                    boolean network = e instanceof java.net.UnknownHostException
                            || e instanceof java.net.ConnectException
                            || e instanceof java.net.SocketTimeoutException;
                    message(a, "Pembaruan belum dapat diperiksa",
                            network ? "Silakan periksa koneksi internet Anda dan coba kembali."
                                    : "Silakan coba kembali nanti.");
                });
            }
        }).start();
    }

    static void latest(Activity a) {
        if (!a.isFinishing() && !a.isDestroyed())
            new AlertDialog.Builder(a).setIcon(android.R.drawable.checkbox_on_background).setTitle("APLIKASI SUDAH TERBARU")
                    .setMessage(
                            "Tidak ada pembaruan tersedia.\nAplikasi Anda sudah menggunakan versi terbaru.\n\nTerima kasih telah menggunakan Basmalla.")
                    .setPositiveButton("OK", null).show();
    }

    static void message(Activity a, String t, String m) {
        if (!a.isFinishing() && !a.isDestroyed())
            new AlertDialog.Builder(a).setTitle(t).setMessage(m).setPositiveButton("OK", null).show();
    }

    /**
     * Throws with a descriptive message unless the archive can be parsed and meets all of these:
     * its package equals both the installed package and the manifest's; its versionCode equals the
     * manifest's and is strictly greater than the installed one; and both signature lists are
     * non-empty and equal as sets, ignoring order and duplicates.
     */
    static void verifyDownloadedApk(PackageManager m, File f, JSONObject u, PackageInfo current)
            throws Exception {
        PackageInfo p = m.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (p == null)
            throw new java.io.IOException("APK tidak dapat dibaca Android. Periksa file yang diunggah ke website.");
        String expectedPackage = u.getString("packageName");
        if (!current.packageName.equals(p.packageName))
            throw new java.io.IOException("PACKAGE BERBEDA: terpasang " + current.packageName
                    + ", APK " + p.packageName + ". Gunakan applicationId yang sama.");
        if (!expectedPackage.equals(p.packageName))
            throw new java.io.IOException("PACKAGE TIDAK SESUAI version.json: metadata " + expectedPackage
                    + ", APK " + p.packageName);
        int c = u.getInt("versionCode");
        if (p.versionCode != c)
            throw new java.io.IOException("VERSION CODE TIDAK SAMA: website " + c + ", APK "
                    + p.versionCode + ". Build APK baru lalu perbarui version.json.");
        if (p.versionCode <= current.versionCode)
            throw new java.io.IOException("VERSION CODE HARUS NAIK: terpasang "
                    + current.versionCode + ", APK " + p.versionCode);
        if (current.signatures == null || current.signatures.length == 0
                || p.signatures == null || p.signatures.length == 0)
            throw new java.io.IOException("TANDA TANGAN APK tidak dapat dibaca.");
        java.util.HashSet<android.content.pm.Signature> a = new java.util.HashSet<>(
                java.util.Arrays.asList(current.signatures));
        java.util.HashSet<android.content.pm.Signature> b = new java.util.HashSet<>(
                java.util.Arrays.asList(p.signatures));
        if (!a.equals(b))
            throw new java.io.IOException("TANDA TANGAN BERBEDA: APK update harus ditandatangani dengan "
                    + "keystore yang sama seperti aplikasi terpasang. Jangan hapus aplikasi atau lisensi untuk mengatasi ini.");
    }

    /**
     * Streams the APK into a temp file in the cache "updates" directory, hashing it as it goes. It
     * then enforces the exact declared size, the SHA-256 and verifyDownloadedApk before handing
     * the file to the installer. Any failure deletes the file and shows its message.
     */
    static void download(Activity a, JSONObject u, PackageInfo current) {
        ProgressDialog prog = new ProgressDialog(a);
        prog.setTitle("Mengunduh APK");
        prog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        prog.setMax(100);
        prog.setCancelable(false);
        prog.show();
        new Thread(() -> {
            File f = null;
            try {
                String s = u.getString("sha256");
                long z = u.getLong("size");
                String name = u.getString("file");
                if (!s.matches("[a-fA-F0-9]{64}") || z <= 0 || z > 300000000L
                        || !name.matches("[a-zA-Z0-9_-]+\\.apk"))
                    throw new java.io.IOException("Metadata APK tidak valid");
                File dir = new File(a.getCacheDir(), "updates");
                if (!dir.exists() && !dir.mkdirs())
                    throw new java.io.IOException("Penyimpanan tidak tersedia");
                // Each download gets a uniquely named file, so an earlier attempt is never
                // overwritten.
                f = File.createTempFile("update-", ".apk", dir);
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                HttpURLConnection c = connect(BASE + name);
                long t = 0;
                try (InputStream i = c.getInputStream(); FileOutputStream o = new FileOutputStream(f)) {
                    byte[] b = new byte[32768];
                    int n, p = -1;
                    while ((n = i.read(b)) != -1) {
                        t += n;
                        // The download stops as soon as the received bytes go past the declared
                        // size, so the file never grows beyond z.
                        if (t > z)
                            throw new java.io.IOException("Ukuran tidak sesuai");
                        o.write(b, 0, n);
                        md.update(b, 0, n);
                        // t is a long, so t * 100 cannot overflow at sizes up to 300,000,000. For
                        // example, t = 150,000,000 and z = 300,000,000 gives 50. A progress update
                        // is posted only when the percentage changes, so at most 101 are posted.
                        int q = (int) (t * 100 / z);
                        if (q != p) {
                            p = q;
                            a.runOnUiThread(() -> prog.setProgress(q));
                        }
                    }
                } finally { c.disconnect(); }
                // A stream that ends early is caught here, since the loop only guards against too
                // many bytes.
                if (t != z)
                    throw new java.io.IOException("Download tidak lengkap");
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest())
                    hex.append(String.format(java.util.Locale.US, "%02x", b & 255));
                if (!s.equalsIgnoreCase(hex.toString()))
                    throw new java.io.IOException("SHA-256 tidak sesuai");
                verifyDownloadedApk(a.getPackageManager(), f, u, current);
                File install = f;
                a.runOnUiThread(() -> {
                    prog.dismiss();
                    if (a.isFinishing() || a.isDestroyed())
                        return;
                    try {
                        // On API 26+, installing needs the install-unknown-apps permission.
                        // Without it the user is sent to that settings screen and must start the
                        // update again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
                            message(a, "Izin instalasi",
                                    "Izinkan instal aplikasi dari sumber ini di pengaturan Android, lalu ulangi update.");
                            a.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    android.net.Uri.parse("package:" + a.getPackageName())));
                        } else {
                            // The installer reads the file through a content URI whose authority
                            // is the package name plus ".update" and whose path is the temp file
                            // name; read permission is granted on the intent.
                            android.net.Uri uri = android.net.Uri
                                    .parse("content://" + a.getPackageName() + ".update/" + install.getName());
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(uri, "application/vnd.android.package-archive");
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            a.startActivity(i);
                        }
                    } catch (Exception ex) {
                        message(a, "Instalasi gagal", ex.getMessage());
                    }
                });
            } catch (Exception ex) {
                // The file is deleted only on failure; after a successful check it must stay in
                // place for the installer.
                if (f != null)
                    f.delete();
                a.runOnUiThread(() -> {
                    prog.dismiss();
                    message(a, "Download gagal", ex.getMessage());
                });
            }
        }).start();
    }

}
