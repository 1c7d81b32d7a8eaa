/*
 * Catches the boot-completed broadcast and opens MainActivity, but on Android 10 and later only
 * when this package is the default HOME app. Every outcome is logged under one tag.
 */
package id.telnevio.jwstv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BASMALLA_BOOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        // elapsedRealtime counts time since boot, including deep sleep, and is used here only in
        // the logs.
        long uptimeMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "BOOT_COMPLETED received at uptime(ms)=" + uptimeMs);
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo homeInfo = packageManager.resolveActivity(
                    mainIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // This is true only when the default HOME activity resolves to this same package.
            boolean launcherHome = homeInfo != null
                    && homeInfo.activityInfo != null
                    && context.getPackageName().equals(homeInfo.activityInfo.packageName);

            // Starts the activity on versions below Q, or on Q and later only when this app is
            // HOME, since Q limits activity starts from the background.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || launcherHome) {
                Intent launch = new Intent(context, MainActivity.class);
                // A receiver context needs NEW_TASK; the other flags bring an existing
                // MainActivity to the front instead of stacking a new one.
                launch.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(launch);
                Log.i(TAG, "Boot launch requested: sdk="
                        + Build.VERSION.SDK_INT
                        + ", defaultHome=" + launcherHome
                        + ", uptime(ms)=" + uptimeMs);
            } else {
                Log.i(TAG, "Android 10+: not default HOME, background launch skipped");
            }
        } catch (Exception error) {
            Log.w(TAG, "Boot launch blocked or failed", error);
        }
    }
}
