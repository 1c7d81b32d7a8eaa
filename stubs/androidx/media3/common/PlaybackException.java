/*
 * Stand-in for androidx.media3's PlaybackException, which the project's registries do not serve:
 * only the members NativeStreamPlayer calls. The code name tells the cause of the failure.
 */
package androidx.media3.common;

public class PlaybackException extends Exception {
    private final String errorCodeName;

    public PlaybackException(String errorCodeName, Throwable cause) {
        super(errorCodeName, cause);
        this.errorCodeName = errorCodeName;
    }

    public final String getErrorCodeName() {
        return errorCodeName;
    }
}
