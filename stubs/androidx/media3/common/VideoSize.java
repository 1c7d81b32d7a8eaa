/*
 * Stand-in for androidx.media3's VideoSize, which the project's registries do not serve: only the
 * members NativeStreamPlayer reads. The stand-in decodes nothing, so it never reports one.
 */
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
