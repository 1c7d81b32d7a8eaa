/*
 * Stand-in for androidx.media3's Player, which the project's registries do not serve: only the
 * members NativeStreamPlayer calls.
 */
package androidx.media3.common;

public interface Player {
    int STATE_ENDED = 4;

    interface Listener {
        default void onRenderedFirstFrame() { }

        default void onPlayerError(PlaybackException error) { }

        default void onPlaybackStateChanged(int playbackState) { }

        default void onVideoSizeChanged(VideoSize videoSize) { }
    }
}
