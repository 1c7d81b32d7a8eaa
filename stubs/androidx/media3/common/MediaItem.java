/*
 * Stand-in for androidx.media3's MediaItem, which the project's registries do not serve: only the
 * members NativeStreamPlayer calls. It holds the URI to play.
 */
package androidx.media3.common;

public final class MediaItem {
    public final String uri;

    private MediaItem(String uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(uri);
    }
}
