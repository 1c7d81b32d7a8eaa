/*
 * The TV's one screen. A WebView shows the dashboard page from the assets; native layers above it
 * show the clock, the gallery box (offline video, stream and text labels) and, on top, the splash
 * until the page has loaded and the intro has played. The page reaches the native side through
 * BasmallaNative. The activity keeps the mosque settings in one preferences file and serves the
 * phone through TvControllerServer, whose Handler it is. It also plays tartil audio for the phone
 * and tells SmartUpdateManager when the page reported a safe moment to install.
 */
package id.telnevio.jwstv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the server's Handler, so phone requests change settings and media here. It also
 * implements NativeStreamPlayer.Listener, so stream states reach the page through event.
 */
public final class MainActivity extends Activity implements TvControllerServer.Handler, NativeStreamPlayer.Listener {
    private static final String TAG = "BASMALLA_TV";
    private static final String PREFS = "basmalla_tv";
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private FrameLayout root;
    private WebView web;
    private TextClock clock;
    private FrameLayout galleryBox;
    private VideoView offlineVideo;
    private TextureView streamTexture;
    private GalleryTextOverlay overlay;
    private BasmallaLoadingView splash;
    private NativeStreamPlayer stream;
    private String streamUrl;
    private TartilRemoteManager tartil;
    private SmartUpdateManager smartUpdate;
    private TvControllerServer server;
    /**
     * Holds the current tartil player or null. tartilRemotePlay sets it and tartilRemoteStop
     * clears it before releasing, so a second stop finds null and returns early.
     */
    MediaPlayer tartilPlayer;
    /** False until the page reports a moment when installing an update disturbs nothing. */
    private volatile boolean smartUpdateSafe = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The page sees this object as the global BasmallaNative, and can call its methods marked
        // @JavascriptInterface.
        web.addJavascriptInterface(new BasmallaNative(), "BasmallaNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The splash is removed only after the page has finished loading plus the delay
                // the splash still needs for its intro. Until then it covers the page.
                root.postDelayed(() -> root.removeView(splash), splash.introRemainingMs());
            }
        });
        // Children are added in drawing order, so each later view sits above the earlier ones:
        // WebView, clock, gallery box, then the splash on top. The tests find the clock at child 1
        // and the gallery box at child 2.
        root.addView(web, new FrameLayout.LayoutParams(MATCH, MATCH));
        clock = new TextClock(this);
        clock.setTextColor(0xFFFFFFFF);
        // Stays hidden until the page calls updateNativeClockGeometry with visible set to true.
        clock.setVisibility(View.GONE);
        root.addView(clock);
        galleryBox = new FrameLayout(this);
        // Hidden until one of the play calls places it over the page's box.
        galleryBox.setVisibility(View.GONE);
        offlineVideo = new VideoView(this);
        streamTexture = new TextureView(this);
        overlay = new GalleryTextOverlay(this, galleryBox);
        // Inside the box the file video is at the bottom, the stream surface next and the text
        // labels on top, so labels draw over either kind of video.
        galleryBox.addView(offlineVideo, new FrameLayout.LayoutParams(MATCH, MATCH));
        galleryBox.addView(streamTexture, new FrameLayout.LayoutParams(MATCH, MATCH));
        galleryBox.addView(overlay, new FrameLayout.LayoutParams(MATCH, MATCH));
        root.addView(galleryBox);
        splash = new BasmallaLoadingView(this);
        root.addView(splash, new FrameLayout.LayoutParams(MATCH, MATCH));
        setContentView(root);

        // The stream renders into streamTexture and reports its states back to this activity
        // through event.
        stream = new NativeStreamPlayer(this, streamTexture, this);
        tartil = new TartilRemoteManager(this);
        smartUpdate = new SmartUpdateManager(this);
        // The activity serves as both Context and Handler. The server shares the same tartil and
        // smartUpdate instances the activity uses.
        server = new TvControllerServer(this, this, tartil, smartUpdate, TvControllerServer.PORT);
        // A failed bind, such as the port already being in use, is only logged. The dashboard
        // still loads without phone control.
        try {
            server.start();
        } catch (IOException error) {
            Log.w(TAG, "Server kontrol HP tidak dapat dimulai", error);
        }
        // The page is loaded only after every view, player and manager exists, so bridge calls
        // from its scripts find them ready.
        web.loadUrl("file:///android_asset/index.html");
        // When the silent check finds an update, it hands on to the same OnlineUpdate.start path
        // the MENU key uses.
        OnlineUpdate.checkSilent(this, "tv", (update, current) -> OnlineUpdate.start(this, "tv"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU starts a manual update check, and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            OnlineUpdate.start(this, "tv");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Closing the listening socket first stops new phone connections. Then both video paths,
        // the tartil player and the update manager are shut down.
        server.stop();
        stream.stop();
        offlineVideo.stopPlayback();
        tartilRemoteStop();
        smartUpdate.shutdown();
        super.onDestroy();
    }

    /**
     * One preferences file holds both the "config" and "galleryDuration" JSON strings.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void reload() {
        // Posted to the UI thread because Handler methods run on the server's per-connection
        // threads.
        runOnUiThread(web::reload);
    }

    /** Runs a script in the page when the page defines the function it calls. */
    private void page(String function, String arguments) {
        // Arguments are pasted into the script as written, so callers pass ready JavaScript
        // literals. For example, event(5, "playing", "Video tampil", 0) runs
        // onNativeVideo(5,"playing","Video tampil",0).
        runOnUiThread(() -> web.evaluateJavascript(
                "typeof " + function + "==='function'&&" + function + "(" + arguments + ")", null));
    }

    @Override
    public String config() {
        // Gives "{}" when nothing has been saved yet; the test reads that value through both the
        // server and the bridge.
        return preferences().getString("config", "{}");
    }

    @Override
    public void apply(String json) {
        // Stores the text as given; the route passes a re-serialised JSONObject. Then it reloads
        // so the page reads the new settings through config.
        preferences().edit().putString("config", json).apply();
        reload();
    }

    @Override
    public String galleryDurationConfig() {
        return preferences().getString("galleryDuration", "{}");
    }

    @Override
    public void saveGalleryDurationConfig(String json) {
        // Only saved, with no reload, unlike apply.
        preferences().edit().putString("galleryDuration", json).apply();
    }

    @Override
    public File audioDir() {
        return AudioLibraryBridge.directory(this);
    }

    @Override
    public void mosqueLogoChanged() {
        // Normalised only if the file exists; the test shows a 200x100 PNG becoming 512x512. A
        // normalising failure is logged and the page reloads anyway.
        File logo = new File(getFilesDir(), "gallery/mosque_logo.png");
        try {
            if (logo.isFile()) MosqueLogoNormalizer.normalize(logo);
        } catch (IOException error) {
            Log.w(TAG, "Logo masjid tidak dapat dinormalkan", error);
        }
        reload();
    }

    @Override
    public void videosChanged() {
        // Unlike the other notices, this one stops both video paths before reloading, so old
        // footage is not left over the fresh page.
        runOnUiThread(() -> {
            stream.stop();
            offlineVideo.stopPlayback();
            web.reload();
        });
    }

    @Override
    public void posterChanged() {
        reload();
    }

    @Override
    public void galleryPhotoChanged(int slot, boolean removed) {
        // Slot and removed are ignored; any photo change reloads the whole page.
        reload();
    }

    @Override
    public String activities() {
        File file = new File(getFilesDir(), "activities/activities.json");
        // A missing file and a read error both give the empty array "[]". The contents are
        // returned as UTF-8 text without parsing.
        if (!file.isFile()) return "[]";
        try (InputStream input = new FileInputStream(file)) {
            return new String(TvControllerServer.readAll(input), StandardCharsets.UTF_8);
        } catch (IOException error) {
            return "[]";
        }
    }

    @Override
    public void activitiesChanged(String json) {
        // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
        // receives a string to parse rather than an object.
        page("onActivitiesChanged", JSONObject.quote(json));
    }

    @Override
    public void event(int id, String state, String message, int delay) {
        // Called by NativeStreamPlayer and directly for a missing offline video. State and message
        // are quoted, while id and delay go in as bare numbers.
        page("onNativeVideo", id + "," + JSONObject.quote(state) + "," + JSONObject.quote(message) + "," + delay);
    }

    @Override
    public void videoSize(int width, int height) { }

    /**
     * The earlier player is stopped first, so at most one tartil plays. The field is set before
     * prepare, so a failure's tartilRemoteStop releases this new player. prepare blocks the
     * calling thread until the file is ready.
     */
    void tartilRemotePlay(String name) {
        tartilRemoteStop();
        MediaPlayer player = new MediaPlayer();
        tartilPlayer = player;
        try {
            player.setDataSource(new File(audioDir(), name).getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception error) {
            Log.w(TAG, "Tartil " + name + " tidak dapat diputar", error);
            tartilRemoteStop();
        }
    }

    /**
     * The field is cleared before stop, so a repeated call returns early. stop throws
     * IllegalStateException on a player that never got prepared. That is ignored, and release
     * still runs.
     */
    void tartilRemoteStop() {
        MediaPlayer player = tartilPlayer;
        if (player == null) return;
        tartilPlayer = null;
        try {
            player.stop();
        } catch (IllegalStateException ignored) { }
        player.release();
    }

    void tartilRemoteRefreshTvLibrary() {
        // Empty arguments make the script call onTartilLibraryChanged().
        page("onTartilLibraryChanged", "");
    }

    boolean isSafeForSmartUpdate() {
        // Reads the volatile flag that the page's thread writes through setSmartUpdateSafe.
        return smartUpdateSafe;
    }

    /** Layout params that place a native layer at the page's box, scaled to pixels. */
    private static FrameLayout.LayoutParams frame(double x, double y, double width, double height, double scale) {
        // Page units are multiplied by scale and rounded. For example, x 100, y 20, width 300,
        // height 80 at scale 1.5 gives margins 150 and 30 and a size of 450x120.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) Math.round(width * scale), (int) Math.round(height * scale));
        params.leftMargin = (int) Math.round(x * scale);
        params.topMargin = (int) Math.round(y * scale);
        return params;
    }

    void updateNativeClockGeometry(boolean visible, double x, double y, double width, double height,
                                   double textSize, double scale, boolean seconds) {
        // The bridge calls in on the WebView's thread, so the view change is posted to the UI
        // thread.
        runOnUiThread(new NativeClockGeometryTask(this, visible, x, y, width, height, textSize, scale, seconds));
    }

    void applyNativeClockGeometry(boolean visible, double x, double y, double width, double height,
                                  double textSize, double scale, boolean seconds) {
        // Hiding returns early and keeps the previous position and format for the next show.
        if (!visible) {
            clock.setVisibility(View.GONE);
            return;
        }
        clock.setLayoutParams(frame(x, y, width, height, scale));
        // Text size scales in pixels the same way: 40 at scale 1.5 gives 60 px.
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textSize * scale));
        String format = seconds ? "HH:mm:ss" : "HH:mm";
        clock.setFormat24Hour(format);
        // Both formats get the same pattern, so the clock shows 24-hour time whatever the device's
        // 12/24 setting is.
        clock.setFormat12Hour(format);
        clock.setVisibility(View.VISIBLE);
    }

    /** The page's way to the native side; it calls from the WebView's own thread. */
    public final class BasmallaNative {
        @JavascriptInterface
        public String config() {
            return MainActivity.this.config();
        }

        @JavascriptInterface
        public void updateNativeClockGeometry(boolean visible, double x, double y, double width, double height,
                                              double textSize, double scale, boolean seconds) {
            MainActivity.this.updateNativeClockGeometry(visible, x, y, width, height, textSize, scale, seconds);
        }

        @JavascriptInterface
        public void setSmartUpdateSafe(boolean safe) {
            // Only a volatile write, so no UI thread is needed.
            smartUpdateSafe = safe;
        }

        @JavascriptInterface
        public void playOfflineGalleryVideo(int slot, double x, double y, double width, double height,
                                            double scale, boolean sound, int request) {
            // Posted to the UI thread, where showOfflineGalleryVideo does all the view work.
            runOnUiThread(new OfflineGalleryVideoTask(this, slot, x, y, width, height, scale, sound, request));
        }

        void showOfflineGalleryVideo(int slot, double x, double y, double width, double height,
                                     double scale, boolean sound, int request) {
            // The box is placed and shown before the file check, so a missing slot leaves an empty
            // box while the page gets an error. For example, x 10, y 20, 640x360 at scale 2 gives
            // margins 20 and 40 and 1280x720.
            galleryBox.setLayoutParams(frame(x, y, width, height, scale));
            galleryBox.setVisibility(View.VISIBLE);
            stream.stop();
            // Offline videos get no labels, so any stream labels are cleared with an empty array.
            overlay.update(new JSONArray(), (float) scale);
            File video = new File(getFilesDir(), "offline_videos/video_" + slot + ".mp4");
            if (!video.isFile()) {
                // The error carries the page's request number and delay 0, then nothing is played.
                event(request, "error", "Video offline " + slot + " tidak tersedia", 0);
                return;
            }
            streamTexture.setVisibility(View.INVISIBLE);
            offlineVideo.setVisibility(View.VISIBLE);
            // The volume is set once the player is prepared. With sound false, both channels are
            // muted.
            offlineVideo.setOnPreparedListener(player -> player.setVolume(sound ? 1f : 0f, sound ? 1f : 0f));
            offlineVideo.setVideoPath(video.getAbsolutePath());
            offlineVideo.start();
        }

        @JavascriptInterface
        public void playOnlineGalleryVideo(String url, String labels, double x, double y, double width, double height,
                                           double scale, boolean sound, int request, boolean restart) {
            runOnUiThread(new OnlineGalleryVideoTask(this, url, labels, x, y, width, height, scale, sound, request, restart));
        }

        void showOnlineGalleryVideo(String url, String labels, double x, double y, double width, double height,
                                    double scale, boolean sound, int request, boolean restart) {
            galleryBox.setLayoutParams(frame(x, y, width, height, scale));
            galleryBox.setVisibility(View.VISIBLE);
            offlineVideo.stopPlayback();
            offlineVideo.setVisibility(View.INVISIBLE);
            streamTexture.setVisibility(View.VISIBLE);
            try {
                // Labels that are not a valid JSON array leave the overlay empty instead of
                // failing the call.
                overlay.update(new JSONArray(labels), (float) scale);
            } catch (JSONException error) {
                overlay.update(new JSONArray(), (float) scale);
            }
            // Playback restarts only when asked, when nothing is playing, or when the URL differs.
            // A repeated call for the same running stream only re-places the box and labels
            // without interrupting it.
            if (restart || !stream.isPlaying() || !url.equals(streamUrl)) {
                streamUrl = url;
                // The request number goes with the stream, so its later events reach the page
                // under that number.
                stream.playHttp(request, url, sound);
            }
        }

        @JavascriptInterface
        public void stopGalleryVideo() {
            // Hides the box and stops both video paths together on the UI thread.
            runOnUiThread(() -> {
                galleryBox.setVisibility(View.GONE);
                offlineVideo.stopPlayback();
                stream.stop();
            });
        }
    }
}
