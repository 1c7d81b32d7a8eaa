/*
 * Plays one HTTPS stream into a TextureView with a Media3 ExoPlayer and reports progress to a
 * Listener under the caller's request id. Every playHttp starts with stop(), which bumps
 * generation and releases the previous player. Each player callback and the watchdog keep the
 * generation and player they were made with, and ignore themselves once either has changed.
 * Errors, the end of playback and a 26-second no-frame watchdog all go through fail, which stops
 * playback and sends exactly one error event. All state lives in plain fields, and the watchdog
 * runs on the main looper.
 */
package id.telnevio.jwstv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import java.util.Locale;

final class NativeStreamPlayer {
    interface Listener {
        void event(int id, String state, String message, int delay);
        void videoSize(int width, int height);
    }
    private final Context context;
    private final TextureView texture;
    private final Listener listener;
    /**
     * The watchdog is posted here, so its check runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private Runnable watchdog;
    /**
     * Incremented by every stop() and again when a play starts, so a value captured by an older
     * player or watchdog never matches again.
     */
    private int generation = 0;
    /**
     * Id of the active request, or 0 after stop(); fail() drops any error while this is 0 or
     * negative.
     */
    private int request = 0;
    private boolean playing = false;

    NativeStreamPlayer(Context context, TextureView texture, Listener listener) {
        this.context = context;
        this.texture = texture;
        this.listener = listener;
    }

    private void clearWatchdog() { if (watchdog != null) { handler.removeCallbacks(watchdog); watchdog = null; } }

    private void releasePlayer() {
        // The field is cleared before release, so a late callback from the old player fails its
        // player == p check.
        ExoPlayer old = player;
        if (old != null) {
            player = null;
            // Exceptions from detaching or releasing are swallowed, so stop() always finishes
            // resetting state.
            try { old.clearVideoTextureView(texture); } catch (Exception ignored) {}
            try { old.release(); } catch (Exception ignored) {}
        }
    }

    void stop() {
        generation++;
        request = 0;
        playing = false;
        clearWatchdog();
        releasePlayer();
    }

    boolean isPlaying() { return playing; }

    void playHttp(int id, String url, boolean sound) {
        stop();
        request = id;
        if (url == null || !url.matches("(?i)^https://[^\\s]{3,500}$")) {
            listener.event(id, "error", "Streaming harus HTTPS (.m3u8 atau MP4)", 0);
            return;
        }
        // stop() already incremented generation; incrementing again gives this attempt its own
        // value, e.g. 4 after stop, then 5 here.
        int gen = ++generation;
        listener.event(id, "connecting", "Menghubungkan streaming...", 0);
        try {
            ExoPlayer p = new ExoPlayer.Builder(context).build();
            player = p;
            p.setVolume(sound ? 1f : 0f);
            p.setVideoTextureView(texture);
            p.addListener(new Player.Listener() {
                @Override public void onRenderedFirstFrame() {
                    if (gen != generation || player != p) return;
                    playing = true; clearWatchdog(); listener.event(id, "playing", "Video tampil", 0);
                }
                @Override public void onPlayerError(PlaybackException error) {
                    if (gen != generation || player != p) return;
                    fail(gen, "Media3 streaming gagal (" + error.getErrorCodeName() + ")");
                }
                @Override public void onPlaybackStateChanged(int state) {
                    if (gen == generation && player == p && state == Player.STATE_ENDED) fail(gen, "Siaran selesai");
                }
                @Override public void onVideoSizeChanged(VideoSize size) {
                    if (gen == generation && player == p) listener.videoSize(size.width, size.height);
                }
            });
            MediaItem item = MediaItem.fromUri(url);
            // The check is case-insensitive and matches anywhere in the URL, including the query,
            // and selects an HLS source over a plain media item.
            if (url.toLowerCase(Locale.US).contains(".m3u8")) {
                HlsMediaSource source = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()).createMediaSource(item);
                p.setMediaSource(source);
            } else p.setMediaItem(item);
            // onRenderedFirstFrame sets playing and removes this runnable, so it only fires if no
            // frame shows within 26000 ms.
            watchdog = () -> { if (gen == generation && !playing) fail(gen, "Tidak muncul frame dalam 26 detik"); };
            handler.postDelayed(watchdog, 26000);
            p.prepare();
            p.setPlayWhenReady(true);
        } catch (Exception e) { fail(gen, "Pemutar tidak dapat dimulai"); }
    }

    /**
     * Ignored when the generation is stale or no request is active, so a second failure for the
     * same attempt sends nothing.
     */
    private void fail(int gen, String message) {
        if (gen != generation || request <= 0) return;
        // stop() resets request, so keep the id for the error event
        int failed = request;
        stop(); listener.event(failed, "error", message, 0);
    }
}
