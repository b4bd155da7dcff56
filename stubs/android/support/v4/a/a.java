/* Stand-in for the support library's ActivityCompat: hands on to the platform. */
package android.support.v4.a;

import android.app.Activity;

public class a {
    // requestPermissions
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    // shouldShowRequestPermissionRationale
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
