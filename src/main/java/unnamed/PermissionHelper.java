package unnamed;

import android.app.Activity;

/**
 * Asks the activity for runtime permissions; the answer reaches its onRequestPermissionsResult.
 */
public class PermissionHelper {
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
