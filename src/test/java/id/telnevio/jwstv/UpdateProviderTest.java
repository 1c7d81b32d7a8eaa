/*
 * Checks that the app's ".update" content provider serves a file from cache/updates with the APK
 * MIME type and refuses an encoded "../" path to a file beside that folder.
 */
package id.telnevio.jwstv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    @Test
    public void servesOnlyDownloadedApksToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "updates/update-1.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        // A file in the cache dir but outside updates, as the target the escape attempt must not
        // reach.
        Files.write(new File(app.getCacheDir(), "secret.txt").toPath(), "no".getBytes(StandardCharsets.UTF_8));
        ContentResolver resolver = app.getContentResolver();

        // The authority is the package name plus ".update", and the path is only the file name
        // inside updates.
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".update/" + apk.getName());
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals("apk".getBytes(StandardCharsets.UTF_8), Tv.read(input));
        }
        // %2F is an encoded slash, so this asks for ../secret.txt; the provider answers with
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(Uri.parse("content://id.telnevio.jwstv.update/..%2Fsecret.txt")));
    }
}
