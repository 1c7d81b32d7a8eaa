/*
 * Stand-in for androidx.media3's DefaultHttpDataSource, which the project's registries do not
 * serve: only the members NativeStreamPlayer calls. The stand-in player fetches over
 * HttpURLConnection itself, so the factory carries nothing.
 */
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() { }

    public static final class Factory {
        public Factory() { }
    }
}
