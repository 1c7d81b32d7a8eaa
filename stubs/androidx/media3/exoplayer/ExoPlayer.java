/*
 * Stand-in for androidx.media3's ExoPlayer, which the project's registries do not serve: only the
 * members NativeStreamPlayer calls. It decodes nothing. Once prepared with play-when-ready, it
 * fetches its URL on a background thread and reports on the main looper: onRenderedFirstFrame
 * after a 200 answer with a body (for an HLS source, one that starts "#EXTM3U"), else
 * onPlayerError with the error code name of the cause. After release() it reports nothing.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer {
    private static final String PLAYLIST_HEADER = "#EXTM3U";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem item;
    private boolean hls;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean started;
    private volatile boolean released;

    private ExoPlayer() { }

    public static final class Builder {
        public Builder(Context context) { }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    /** Nothing is played aloud or drawn, so volume and the view change nothing. */
    public void setVolume(float volume) { }

    public void setVideoTextureView(TextureView view) { }

    public void clearVideoTextureView(TextureView view) { }

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    public void setMediaItem(MediaItem mediaItem) {
        item = mediaItem;
        hls = false;
    }

    public void setMediaSource(HlsMediaSource source) {
        item = source.mediaItem;
        hls = true;
    }

    public void prepare() {
        prepared = true;
        load();
    }

    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        load();
    }

    public void release() {
        released = true;
        listeners.clear();
    }

    private void load() {
        if (!prepared || !playWhenReady || started || released || item == null) return;
        started = true;
        String url = item.uri;
        boolean playlist = hls;
        new Thread(() -> {
            PlaybackException error = fetch(url, playlist);
            main.post(() -> {
                if (released) return;
                for (Player.Listener listener : listeners) {
                    if (error == null) listener.onRenderedFirstFrame();
                    else listener.onPlayerError(error);
                }
            });
        }, "ExoPlayer-stand-in").start();
    }

    /** Null when the answer is one a real player would start rendering. */
    private static PlaybackException fetch(String url, boolean playlist) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            try {
                if (connection.getResponseCode() != 200)
                    return new PlaybackException("ERROR_CODE_IO_BAD_HTTP_STATUS", null);
                byte[] head = new byte[PLAYLIST_HEADER.length()];
                int count = 0;
                try (InputStream input = connection.getInputStream()) {
                    int read;
                    while (count < head.length && (read = input.read(head, count, head.length - count)) != -1)
                        count += read;
                }
                if (playlist && !PLAYLIST_HEADER.equals(new String(head, 0, count, StandardCharsets.US_ASCII)))
                    return new PlaybackException("ERROR_CODE_PARSING_MANIFEST_MALFORMED", null);
                if (count == 0)
                    return new PlaybackException("ERROR_CODE_PARSING_CONTAINER_MALFORMED", null);
                return null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException error) {
            return new PlaybackException("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", error);
        }
    }
}
