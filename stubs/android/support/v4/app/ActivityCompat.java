/*
 * Stand-in for the support library's ActivityCompat: runtime permission requests handed on to the
 * framework Activity (API 23+). Before API 23 permissions are granted at install, so the request
 * answers at once with the current grant state, through onRequestPermissionsResult on the main
 * thread.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    public static void requestPermissions(final Activity activity, final String[] permissions,
            final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // Before API 23 the support library answers only when the activity implements
        // OnRequestPermissionsResultCallback; this stub always calls the activity itself.
        final int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
        }
        new Handler(Looper.getMainLooper()).post(
                () -> activity.onRequestPermissionsResult(requestCode, permissions, results));
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(permission);
    }
}
