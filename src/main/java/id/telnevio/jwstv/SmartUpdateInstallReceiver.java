/*
 * Receives the PackageInstaller status broadcast and records the outcome with
 * SmartUpdateManager.save. Each call passes a state, a message, 100 and the "targetVersion" extra;
 * on pending user action it also opens the system confirmation screen.
 */
package id.telnevio.jwstv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class SmartUpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        if (i == null) return;
        // A missing status is treated as a failure, and a missing target version becomes 0.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        int target = i.getIntExtra("targetVersion", 0);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            SmartUpdateManager.save(c, "installed", "Update APK berhasil diinstal", 100, target);
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            SmartUpdateManager.save(c, "needs_tv", "Android meminta konfirmasi sistem di layar TV. Ini tidak dapat dilewati pada firmware tersebut.", 100, target);
            // API 33+ uses the typed getParcelableExtra. NEW_TASK is added because the
            // confirmation is started from a receiver Context rather than an Activity, and a
            // failed launch is ignored.
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try { confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(confirm); }
                catch (Exception ignored) { }
            }
            return;
        }
        String message = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // A missing status message, or one longer than 200 characters, is replaced with a generic
        // text, which keeps the saved message short.
        if (message == null || message.length() > 200) message = "Android menolak pemasangan APK";
        SmartUpdateManager.save(c, "failed", "Instalasi gagal: " + message, 100, target);
    }
}
