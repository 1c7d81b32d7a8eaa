/*
 * Stand-in for androidx.media3's HlsMediaSource, which the project's registries do not serve:
 * only the members NativeStreamPlayer calls. It marks an item whose body must be an HLS playlist.
 */
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;

public final class HlsMediaSource {
    public final MediaItem mediaItem;

    private HlsMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public static final class Factory {
        public Factory(DefaultHttpDataSource.Factory dataSourceFactory) { }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem);
        }
    }
}
