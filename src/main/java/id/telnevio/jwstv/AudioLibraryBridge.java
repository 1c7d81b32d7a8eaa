/*
 * Finds or creates the app's "audio" folder in internal storage. On the first full pass it copies
 * the mp3 files found in the "tartil_library" subfolder up into that folder. directory() copies
 * each matching file through a temporary ".part" file and picks a free name by adding _usbN
 * suffixes. Each copied file gets its own marker, so a later pass does not copy it again. It
 * writes the folder's marker file only when no file was skipped or failed, so later calls return
 * at once. libraryFile() uses the same name pattern but rejects the fixed tartil_/adzan_
 * names in its second pattern.
 */
package id.telnevio.jwstv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class AudioLibraryBridge {
    private AudioLibraryBridge() {
    }

    // Copies legacy "tartil_library" files into the audio directory once; the marker is only
    // written when every file was copied.
    static synchronized File directory(Context context) {
        File target = new File(context.getFilesDir(), "audio");
        if (!target.exists()) target.mkdirs();
        File legacy = new File(target, "tartil_library");
        File marker = new File(legacy, ".fix13_migrated");
        // The method returns early when there is no legacy folder, or when the marker inside that
        // folder shows an earlier pass completed.
        if (!legacy.isDirectory() || marker.isFile()) return target;
        File[] files = legacy.listFiles();
        // listFiles gives null on an I/O error, which counts as nothing to copy; no marker is
        // written, so the next call tries again.
        if (files == null) return target;
        boolean complete = true;
        for (File source : files) {
            if (!source.isFile()
                    || !source.getName().matches("[A-Za-z0-9_][A-Za-z0-9_.-]{0,78}\\.mp3")) {
                continue;
            }
            String name = source.getName();
            File copied = new File(legacy, ".fix13_" + name);
            if (copied.isFile()) continue;
            // Strips ".mp3" and caps the base at 55 chars, so a renamed file such as base plus
            // "_usb9999.mp3" is at most 67 chars.
            String base = name.substring(0, name.length() - 4);
            if (base.length() > 55) base = base.substring(0, 55);
            File destination = new File(target, name);
            int index = 1;
            // If song.mp3 already exists, the loop tries song_usb1.mp3, song_usb2.mp3 and so on,
            // up to song_usb9999.mp3.
            while (destination.exists() && index < 10_000) {
                destination = new File(target, base + "_usb" + index + ".mp3");
                index++;
            }
            // When all 9999 names are taken, the file is skipped and the marker is withheld, so a
            // later call retries it.
            if (destination.exists()) {
                complete = false;
                continue;
            }
            File temporary = new File(target, ".fix13_" + System.nanoTime() + ".part");
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32_768];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                output.flush();
                // A length mismatch marks a short copy as failed; because the rename happens only
                // after a full copy, the destination never holds partial data.
                if (temporary.length() != source.length() || !temporary.renameTo(destination)) {
                    throw new IOException("Copy failed");
                }
                copied.createNewFile();
            } catch (Exception ignored) {
                complete = false;
            } finally {
                // This removes a leftover temp file after a failure; after a successful rename the
                // temp path is already gone.
                temporary.delete();
            }
        }
        // The source files are never deleted here, so the markers are what stop later calls from
        // making duplicate _usb copies.
        if (complete) {
            try {
                marker.createNewFile();
            } catch (Exception ignored) {
            }
        }
        return target;
    }

    static boolean libraryFile(File file) {
        return file.isFile()
                && file.getName().matches("[A-Za-z0-9_][A-Za-z0-9_.-]{0,78}\\.mp3")
                && !file.getName().matches(
                "(?i)(?:tartil|adzan)_(?:subuh|dzuhur|ashar|maghrib|isya|jumat)\\.mp3");
    }
}
