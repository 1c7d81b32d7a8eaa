/*
 * Robolectric tests that start a fresh MainActivity for each test and drive its controller server
 * through Tv.call as the phone would. They check replies, files under the app's files dir and the
 * script last evaluated in the WebView. Areas covered are config and PIN, backup and restore,
 * tartil import, playback and prayer assignment, legacy library copying, the smart update against
 * a local HTTPS site with installer result broadcasts, update notifications and the licence.
 * Background work is awaited by polling a status endpoint while the main looper is pumped.
 */
package id.telnevio.jwstv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TvControllerServerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity tv;

    @Before
    public void start() {
        // setup drives the activity through create, start and resume, so its server is up before
        // each test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        tv = controller.get();
    }

    @After
    public void stop() {
        // Tears the activity down after each test, so every test begins from a new activity.
        controller.pause().stop().destroy();
    }

    private static JSONObject json(Tv.Reply reply) throws Exception {
        return new JSONObject(reply.text());
    }

    private String lastScript() {
        // Assumes the WebView is the first child of the content view's first child; a layout
        // change there breaks this helper.
        ViewGroup root = (ViewGroup) ((ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
        // String.valueOf turns a missing script into "null" so the contains check fails with a
        // readable message instead of throwing.
        return String.valueOf(shadowOf((WebView) root.getChildAt(0)).getLastEvaluatedJavascript());
    }

    /**
     * Creates parent folders first, so tests can plant files in folders the app has not made yet.
     */
    private File file(String path, String text) throws Exception {
        File file = new File(tv.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void configIsSavedAndReadBack() throws Exception {
        assertEquals(200, Tv.call("POST", "/api/config", "{\"name\":\"Masjid Al-Ikhlas\",\"tz\":7}").code);
        assertEquals("Masjid Al-Ikhlas", json(Tv.call("GET", "/api/config", null)).getString("name"));

        // Malformed JSON gives 400 and an unknown path gives 404, each through the error stream.
        assertEquals(400, Tv.call("POST", "/api/config", "{name").code);
        assertEquals(404, Tv.call("GET", "/api/nothing", null).code);
    }

    @Test
    public void wrongPinIsRefusedAndOnlyAStrongPinReplacesIt() throws Exception {
        // An explicit wrong PIN gets 401 with a JSON body whose ok is false.
        Tv.Reply refused = Tv.call("GET", "/api/config", "000000", null);
        assertEquals(401, refused.code);
        assertFalse(json(refused).getBoolean("ok"));

        // "123456" is rejected with 400 and "135790" is accepted; after that the default PIN gets
        // 401 and only the new one is let in.
        assertEquals(400, Tv.call("POST", "/api/pin", "{\"pin\":\"123456\"}").code);
        assertEquals(200, Tv.call("POST", "/api/pin", "{\"pin\":\"135790\"}").code);
        assertEquals(401, Tv.call("GET", "/api/config", null).code);
        assertEquals(200, Tv.call("GET", "/api/config", "135790", null).code);
    }

    private byte[] backupWithMedia() throws Exception {
        // unknownKey is saved here only so the restore test can show it does not come back.
        Tv.call("POST", "/api/config", "{\"name\":\"Masjid Al-Ikhlas\",\"unknownKey\":1}");
        file("gallery/photo_1.jpg", "photo one");
        file("offline_videos/video_1.mp4", "video one");
        file("activities/activities.json", "[{\"title\":\"Kajian\"}]");
        Tv.Reply backup = Tv.call("GET", "/api/backup", null);
        assertEquals(200, backup.code);
        return backup.bytes;
    }

    @Test
    public void backupRestoresFilesConfigAndRunsNotices() throws Exception {
        byte[] zip = backupWithMedia();
        // Each change after the backup differs from the archive: another name, a deleted photo, a
        // poster absent from the backup and an emptied activities list.
        Tv.call("POST", "/api/config", "{\"name\":\"Masjid Lain\"}");
        new File(tv.getFilesDir(), "gallery/photo_1.jpg").delete();
        file("posters/poster_1.jpg", "poster");
        file("activities/activities.json", "[]");

        Tv.Reply restored = Tv.call("POST", "/api/restore", Tv.PIN, zip);
        assertEquals(restored.text(), 200, restored.code);
        // Five files come back from this archive.
        assertEquals(5, json(restored).getInt("restoredFiles"));
        // The config reads back as exactly the name, so the unknown key saved before the backup
        // was dropped.
        assertEquals("{\"name\":\"Masjid Al-Ikhlas\"}", Tv.call("GET", "/api/config", null).text());
        assertEquals("photo one", new String(Tv.read(new File(tv.getFilesDir(), "gallery/photo_1.jpg")), StandardCharsets.UTF_8));
        // The poster made after the backup is gone, so restore replaces the folders rather than
        // merging into them.
        assertFalse(new File(tv.getFilesDir(), "posters/poster_1.jpg").exists());
        // Idling runs the notice the restore posted to the UI thread; the restored JSON then
        // appears escaped as a JavaScript string argument.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript(), lastScript().contains("onActivitiesChanged(\"[{\\\"title\\\":\\\"Kajian\\\"}]\")"));
    }

    @Test
    public void tamperedArchiveIsRefusedAndNothingChanges() throws Exception {
        // Rebuilds the archive with the same entry names and every entry copied unchanged except
        // the photo, whose content is swapped.
        byte[] zip = backupWithMedia();
        ByteArrayOutputStream tampered = new ByteArrayOutputStream();
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip));
             ZipOutputStream output = new ZipOutputStream(tampered)) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                byte[] content = Tv.read(input);
                if (entry.getName().equals("gallery/photo_1.jpg")) content = "photo two".getBytes(StandardCharsets.UTF_8);
                // A fresh ZipEntry keeps only the name, so the changed content is all the restore
                // can detect.
                output.putNextEntry(new ZipEntry(entry.getName()));
                output.write(content);
            }
        }
        // Changing the name after the backup lets the last check prove a refused restore left the
        // config alone.
        Tv.call("POST", "/api/config", "{\"name\":\"Masjid Lain\"}");

        Tv.Reply refused = Tv.call("POST", "/api/restore", Tv.PIN, tampered.toByteArray());
        assertEquals(500, refused.code);
        // The error names the first entry whose content differs from what the backup recorded.
        assertEquals("File backup rusak: gallery/photo_1.jpg", json(refused).getString("error"));
        assertEquals("Masjid Lain", json(Tv.call("GET", "/api/config", null)).getString("name"));
    }

    /**
     * Polls the status until busy is false, then reads it once more; HTTP errors become
     * AssertionError because a BooleanSupplier cannot throw checked exceptions.
     */
    private static JSONObject awaitTartil() throws Exception {
        Tv.await(() -> {
            try {
                return !json(Tv.call("GET", "/api/tartil/status", null)).getBoolean("busy");
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        return json(Tv.call("GET", "/api/tartil/status", null));
    }

    /** Android reporting a mounted USB volume as a second external files dir. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowUsbContext extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow itself; the test sets it before the app
         * asks for external dirs.
         */
        static File usbFiles;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Returns the normal external dir followed by usbFiles, so the app sees a second,
            // removable-style volume.
            return new File[]{getExternalFilesDir(type), usbFiles};
        }
    }

    @Test
    @Config(shadows = ShadowUsbContext.class)
    public void tartilImportsFromUsbThenPlaysAssignsAndDeletes() throws Exception {
        File usb = Files.createTempDirectory("usb").toFile();
        // The app's dir is nested under Android/data on the fake volume, while the song lies at
        // the volume root, so the asserted folder "/Murottal" is relative to the root, not the app
        // dir.
        ShadowUsbContext.usbFiles = new File(usb, "Android/data/id.telnevio.jwstv/files");
        File song = new File(usb, "Murottal/Al Fatihah.mp3");
        song.getParentFile().mkdirs();
        // 4096 bytes of 7 so the assigned copy can be checked byte for byte.
        byte[] audio = new byte[4096];
        Arrays.fill(audio, (byte) 7);
        Files.write(song.toPath(), audio);

        JSONObject sources = json(Tv.call("GET", "/api/tartil/sources", null));
        assertEquals(sources.toString(), "T1", sources.getJSONArray("files").getJSONObject(0).getString("id"));
        assertEquals("/Murottal", sources.getJSONArray("files").getJSONObject(0).getString("folder"));
        assertTrue(json(Tv.call("POST", "/api/tartil/import", "{\"ids\":[\"T1\"]}")).getBoolean("ok"));
        // Import runs in the background; the final message reports one copied, zero duplicates and
        // zero failures.
        assertEquals("Selesai: 1 disalin, 0 duplikat, 0 gagal", awaitTartil().getString("message"));
        JSONObject library = json(Tv.call("GET", "/api/tartil/library", null));
        // The space in "Al Fatihah.mp3" becomes an underscore in the library name.
        assertEquals("Al_Fatihah.mp3", library.getJSONArray("files").getJSONObject(0).getString("name"));

        // Gives every source empty media info so the shadow player can prepare and start it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Tv.call("POST", "/api/tartil/action", "{\"action\":\"play\",\"name\":\"Al_Fatihah.mp3\"}");
        // Playback actions run on the main thread, so the looper is idled before checking state.
        shadowOf(Looper.getMainLooper()).idle();
        // The player reference is kept because stop clears the field; its END state shows it was
        // released.
        MediaPlayer player = tv.tartilPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        Tv.call("POST", "/api/tartil/action", "{\"action\":\"stop\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tv.tartilPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Assigning copies the library file to audio/tartil_ashar.mp3 in the background, awaited
        // via the status state "done".
        Tv.call("POST", "/api/tartil/action", "{\"action\":\"assign\",\"name\":\"Al_Fatihah.mp3\",\"prayer\":\"ashar\"}");
        assertEquals("done", awaitTartil().getString("state"));
        assertArrayEquals(audio, Tv.read(new File(tv.getFilesDir(), "audio/tartil_ashar.mp3")));
        Tv.call("POST", "/api/tartil/action", "{\"action\":\"delete\",\"name\":\"Al_Fatihah.mp3\"}");
        assertEquals(0, json(Tv.call("GET", "/api/tartil/library", null)).getJSONArray("files").length());

        // A name with "../" is refused with an error instead of being played.
        JSONObject bad = json(Tv.call("POST", "/api/tartil/action", "{\"action\":\"play\",\"name\":\"../x.mp3\"}"));
        assertEquals("Nama MP3 tidak valid", bad.getString("error"));
    }

    @Test
    public void legacyTartilFileIsCopiedOnceWhileAnotherCannotBe() throws Exception {
        // The first call yields the audio folder so the test can fill it before the copy from
        // tartil_library runs.
        File audio = tv.audioDir();
        file("audio/tartil_library/a.mp3", "a");
        file("audio/tartil_library/b.mp3", "b");
        // Every name for b is taken, so no pass completes.
        new File(audio, "b.mp3").createNewFile();
        // Together with b.mp3 this takes b_usb1 to b_usb9999.
        for (int i = 1; i < 10_000; i++) new File(audio, "b_usb" + i + ".mp3").createNewFile();
        // Two calls: the second shows a.mp3, copied on the first, is not copied again as
        // a_usb1.mp3 even though b keeps the pass from finishing.
        tv.audioDir();
        tv.audioDir();
        assertEquals("a", new String(Tv.read(new File(audio, "a.mp3")), StandardCharsets.UTF_8));
        assertFalse(new File(audio, "a_usb1.mp3").exists());
    }

    private static JSONObject awaitUpdate() throws Exception {
        Tv.await(() -> {
            try {
                // checking, downloading and verifying are the busy states; anything else ends the
                // wait.
                return !json(Tv.call("GET", "/api/update", null)).getString("state").matches("checking|downloading|verifying");
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        return json(Tv.call("GET", "/api/update", null));
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // & 0xff turns a signed byte into 0 to 255 before formatting, e.g. (byte) -1 becomes 255
        // and prints as ff; two hex digits per byte give 64 characters.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }

    @Test
    public void smartUpdateDownloadsVerifiesAndRecordsInstallResults() throws Exception {
        // try-with-resources frees port 443 and the site before the broadcast checks, which need
        // no network.
        try (Tv.UpdateSite site = new Tv.UpdateSite()) {
            // A build output supplies real archive bytes for the download.
            byte[] apk = Tv.read(new File("target/resources.ap_"));
            // The manifest template takes the SHA-256 hex and the byte size; the file name must
            // match the key put in the site's files.
            String entry = "{\"tv\":{\"packageName\":\"id.telnevio.jwstv\",\"versionCode\":2,\"versionName\":\"2.0\","
                    + "\"sha256\":\"%s\",\"size\":%d,\"file\":\"basmalla-tv-2.apk\"}}";
            site.files.put("basmalla-tv-2.apk", apk);
            // The first manifest claims a hash of repeated "ab" that cannot match the bytes, so
            // verification fails yet still reports target version 2.
            site.files.put("version.json", String.format(entry, "ab".repeat(32), apk.length).getBytes(StandardCharsets.UTF_8));
            // The POST answers at once with "checking" and the work goes on in the background.
            assertEquals("checking", json(Tv.call("POST", "/api/update", null)).getString("state"));
            JSONObject mismatch = awaitUpdate();
            assertEquals("SHA-256 tidak sesuai", mismatch.getString("message"));
            assertEquals(2, mismatch.getInt("targetVersion"));

            // With the real hash the download and hash check pass, and the flow fails only later.
            site.files.put("version.json", String.format(entry, sha256(apk), apk.length).getBytes(StandardCharsets.UTF_8));
            Tv.call("POST", "/api/update", null);
            assertEquals("failed", awaitUpdate().getString("state"));
            // Robolectric reads no archive, so verification stops here, after the download and its SHA-256 passed.
            assertEquals("APK tidak dapat dibaca Android. Periksa file yang diunggah ke website.", awaitUpdate().getString("message"));
        }

        // One Intent is reused: each later send overwrites the status extra, so each broadcast
        // carries one status.
        Intent result = new Intent(tv, SmartUpdateInstallReceiver.class).setAction("id.telnevio.jwstv.SMART_UPDATE_RESULT")
                .putExtra("targetVersion", 2).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        tv.sendBroadcast(result);
        shadowOf(Looper.getMainLooper()).idle();
        // Pending user action marks the update as needing someone at the TV.
        assertTrue(json(Tv.call("GET", "/api/update", null)).getBoolean("needsTv"));
        tv.sendBroadcast(result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        shadowOf(Looper.getMainLooper()).idle();
        // A failure's installer message is appended to the shown text.
        assertEquals("Instalasi gagal: INSTALL_FAILED_UPDATE_INCOMPATIBLE", json(Tv.call("GET", "/api/update", null)).getString("message"));
        tv.sendBroadcast(result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("installed", json(Tv.call("GET", "/api/update", null)).getString("state"));
    }

    @Test
    public void updateNotificationsSwitchOffAndOn() throws Exception {
        // Notifications start enabled; each POST echoes the stored value, and GET reads it back.
        assertTrue(json(Tv.call("GET", "/api/update/notifications", null)).getBoolean("enabled"));
        assertFalse(json(Tv.call("POST", "/api/update/notifications", "{\"enabled\":false}")).getBoolean("enabled"));
        assertFalse(json(Tv.call("GET", "/api/update/notifications", null)).getBoolean("enabled"));
        assertTrue(json(Tv.call("POST", "/api/update/notifications", "{\"enabled\":true}")).getBoolean("enabled"));
    }

    @Test
    public void licenceStaysInactiveAndAForgedTokenIsRefused() throws Exception {
        assertEquals("BELUM AKTIF", json(Tv.call("GET", "/api/license", null)).getString("status"));
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String body = "{\"v\":1,\"product\":\"JV31\",\"license\":\"permanent\",\"device_id\":\"tv\",\"issued_at\":\"2026-12-16\"}";
        // Three dot-separated parts: the prefix, the base64url payload and a made-up 64-byte
        // signature, all without padding.
        String token = "JV31V1." + url.encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "." + url.encodeToString(new byte[64]);

        Tv.Reply refused = Tv.call("POST", "/api/license", "{\"token\":\"" + token + "\"}");
        // The forged token gets 400 and the licence stays inactive.
        assertEquals(400, refused.code);
        assertEquals("Tanda tangan lisensi tidak sah", json(refused).getString("error"));
        assertEquals("BELUM AKTIF", json(Tv.call("GET", "/api/license", null)).getString("status"));
    }
}
