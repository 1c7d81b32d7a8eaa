/*
 * Robolectric tests that start MainActivity and drive it through the page bridge it registers, the
 * phone HTTP server, the MENU key and BootReceiver. start() builds the activity and finds views by
 * their child index in the root layout, so the tests depend on the order views are added in
 * onCreate. stop() destroys the activity after each test, which also closes the controller
 * server's socket. Tv helpers make the HTTP calls, serve files and poll for asynchronous results.
 */
package id.telnevio.jwstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity tv;
    private ViewGroup root;

    /**
     * setup runs the activity through create, start and resume. The root is the first child of the
     * content view, and the bridge is the object registered under the name "BasmallaNative".
     */
    private MainActivity.BasmallaNative start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        tv = controller.get();
        root = (ViewGroup) ((ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
        return (MainActivity.BasmallaNative) shadowOf(web()).getJavascriptInterface("BasmallaNative");
    }

    @After
    public void stop() {
        // The guard covers tests such as the boot test, which never call start.
        if (controller != null) controller.pause().stop().destroy();
    }

    private WebView web() {
        // Child 0 is the WebView, child 1 the clock and child 2 the gallery box, matching the add
        // order in onCreate.
        return (WebView) root.getChildAt(0);
    }

    private FrameLayout galleryBox() {
        return (FrameLayout) root.getChildAt(2);
    }

    /**
     * Checks the view is visible and that its margins and size match what frame computed.
     */
    private static void assertPlaced(View view, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(left, params.leftMargin);
        assertEquals(top, params.topMargin);
        assertEquals(width, params.width);
        assertEquals(height, params.height);
    }

    private String lastScript() {
        // The script most recently run through the activity's page helper.
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    @Test
    public void startShowsSplashThenDashboardAndServesThePhone() throws Exception {
        MainActivity.BasmallaNative page = start();
        assertNotNull(page);
        assertEquals("file:///android_asset/index.html", shadowOf(web()).getLastLoadedUrl());
        // Right after start, the splash is the topmost child.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof BasmallaLoadingView);

        // Simulates the page finishing, then advances the main looper's clock past the splash
        // delay, so the splash is gone from the top.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), shadowOf(web()).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2150));
        assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof BasmallaLoadingView);

        // With nothing saved, the server and the bridge both answer "{}".
        Tv.Reply config = Tv.call("GET", "/api/config", null);
        assertEquals(200, config.code);
        assertEquals("{}", config.text());
        assertEquals("{}", page.config());
    }

    @Test
    public void pagePlacesAndHidesTheNativeClock() {
        MainActivity.BasmallaNative page = start();
        TextClock clock = (TextClock) root.getChildAt(1);
        assertEquals(View.GONE, clock.getVisibility());

        page.updateNativeClockGeometry(true, 100, 20, 300, 80, 40, 1.5, false);
        // Page units 100, 20, 300, 80 at scale 1.5 become margins 150 and 30 and a size of
        // 450x120. Text 40 becomes 60 px.
        assertPlaced(clock, 150, 30, 450, 120);
        assertEquals(60f, clock.getTextSize(), 0.01f);
        assertEquals("HH:mm", clock.getFormat24Hour().toString());

        page.updateNativeClockGeometry(true, 100, 20, 300, 80, 40, 1, true);
        assertEquals("HH:mm:ss", clock.getFormat24Hour().toString());

        // With visible false the clock hides, whatever the other values are.
        page.updateNativeClockGeometry(false, 0, 0, 0, 0, 0, 1, true);
        assertEquals(View.GONE, clock.getVisibility());
    }

    @Test
    public void offlineVideoPlaysFromFilesAndMissingSlotReportsError() throws Exception {
        MainActivity.BasmallaNative page = start();
        File video = new File(tv.getFilesDir(), "offline_videos/video_2.mp4");
        video.getParentFile().mkdirs();
        // An empty file is enough, because showOfflineGalleryVideo only checks that the file
        // exists.
        new FileOutputStream(video).close();

        page.playOfflineGalleryVideo(2, 10, 20, 640, 360, 2, false, 7);
        // Scale 2 doubles everything: 10, 20, 640x360 becomes margins 20 and 40 and 1280x720.
        assertPlaced(galleryBox(), 20, 40, 1280, 720);
        VideoView player = (VideoView) galleryBox().getChildAt(0);
        assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

        page.playOfflineGalleryVideo(3, 10, 20, 640, 360, 2, false, 8);
        // Slot 3 has no file, so the page gets an error under request 8 with delay 0.
        assertTrue(lastScript(), lastScript().contains("onNativeVideo(8,\"error\",\"Video offline 3 tidak tersedia\",0)"));
    }

    @Test
    public void streamPlaysOverHttpsWithLabelsAndPlainHttpIsRefused() throws Exception {
        try (Tv.UpdateSite site = new Tv.UpdateSite()) {
            site.files.put("live.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n".getBytes(StandardCharsets.UTF_8));
            MainActivity.BasmallaNative page = start();
            String labels = "[{\"text\":\"Kajian Subuh\",\"x\":10,\"y\":10,\"w\":200,\"h\":40}]";

            page.playOnlineGalleryVideo("https://downloads.example/live.m3u8", labels, 0, 0, 640, 360, 1, false, 5, false);
            assertPlaced(galleryBox(), 0, 0, 640, 360);
            // The overlay keeps the labels it was given. The replace undoes the "\/" escaping that
            // JSONArray.toString may add.
            assertEquals(labels, ReflectionHelpers.getField(galleryBox().getChildAt(2), "labels").toString()
                    .replace("\\/", "/"));
            // Stream states arrive asynchronously, so the test polls for the script.
            Tv.await(() -> lastScript().contains("onNativeVideo(5,\"playing\",\"Video tampil\",0)"));

            site.files.put("live.m3u8", "<html>".getBytes(StandardCharsets.UTF_8));
            // The same URL with restart true forces a new play. The changed manifest is fetched
            // again and its parse error comes back under request 6.
            page.playOnlineGalleryVideo("https://downloads.example/live.m3u8", "[]", 0, 0, 640, 360, 1, false, 6, true);
            Tv.await(() -> lastScript().contains("onNativeVideo(6,\"error\",\"Media3 streaming gagal (ERROR_CODE_PARSING_MANIFEST_MALFORMED)\",0)"));

            page.playOnlineGalleryVideo("http://downloads.example/live.m3u8", "[]", 0, 0, 640, 360, 1, false, 9, false);
            // A plain http URL is refused before the call returns, so no polling is needed.
            assertTrue(lastScript().contains("onNativeVideo(9,\"error\",\"Streaming harus HTTPS (.m3u8 atau MP4)\",0)"));
        }
    }

    @Test
    public void logoNoticeNormalisesTheMosqueLogo() throws Exception {
        start();
        File logo = new File(tv.getFilesDir(), "gallery/mosque_logo.png");
        logo.getParentFile().mkdirs();
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(0xFFD9B45E);
        try (FileOutputStream output = new FileOutputStream(logo)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, output);
        }

        tv.mosqueLogoChanged();
        Bitmap normalized = BitmapFactory.decodeFile(logo.getAbsolutePath());
        // The 200x100 logo comes out 512x512 after the notice.
        assertEquals(512, normalized.getWidth());
        assertEquals(512, normalized.getHeight());
    }

    @Test
    public void smartUpdateIsSafeOnlyWhenThePageSaysSo() {
        MainActivity.BasmallaNative page = start();
        // The flag starts false and follows each value the page sets.
        assertFalse(tv.isSafeForSmartUpdate());
        page.setSmartUpdateSafe(true);
        assertTrue(tv.isSafeForSmartUpdate());
        page.setSmartUpdateSafe(false);
        assertFalse(tv.isSafeForSmartUpdate());
    }

    private static String updateTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when no dialog exists or the latest one is not showing.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void silentCheckOffersHigherVersionAndMenuKeyReportsLatest() throws Exception {
        try (Tv.UpdateSite site = new Tv.UpdateSite()) {
            String entry = "{\"tv\":{\"packageName\":\"id.telnevio.jwstv\",\"versionCode\":%d,\"versionName\":\"2.0\","
                    + "\"sha256\":\"%s\",\"size\":4,\"file\":\"basmalla-tv.apk\"}}";
            site.files.put("version.json", String.format(entry, 2, "ab".repeat(32)).getBytes(StandardCharsets.UTF_8));
            start();
            // Version code 2 is offered, and the silent check at start raises the update dialog.
            Tv.await(() -> updateTitle().equals("PEMBARUAN TERSEDIA"));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            site.files.put("version.json", String.format(entry, 1, "ab".repeat(32)).getBytes(StandardCharsets.UTF_8));
            // With version code 1 on the site, the MENU key's manual check reports the app as up
            // to date.
            tv.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            Tv.await(() -> updateTitle().equals("APLIKASI SUDAH TERBARU"));
        }
    }

    @Test
    public void bootStartsTheAppOnlyWhenItIsTheDefaultHome() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // With no other home activity, boot launches MainActivity.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());

        ComponentName otherHome = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(otherHome);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(otherHome, home);
        // Once another activity is registered as a default home, boot starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
