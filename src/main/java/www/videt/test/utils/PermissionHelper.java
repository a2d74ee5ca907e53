/*
 * Requests only the runtime permissions an activity does not yet hold and reports one combined
 * result through a callback. The shared instance holds the pending callback between
 * requestPermissions and onRequestPermissionsResult. The activity must forward its own permission
 * result to the latter.
 */
package www.videt.test.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 0x7e1;
    private static PermissionHelper instance;
    /**
     * Holds one callback only, so a second request made before the first result arrives replaces
     * the earlier callback.
     */
    private PermissionCallback pendingCallback;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /** 申请尚未授予的权限；都已授予时直接回调 */
    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        // Before Android 6.0 permissions are granted at install time, so nothing counts as missing
        // and the callback fires at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onPermissionsGranted();
            return;
        }
        pendingCallback = callback;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code, or with no request pending, are ignored.
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        PermissionCallback callback = pendingCallback;
        // Cleared before calling back, so the callback may start a new request.
        pendingCallback = null;
        for (int result : grantResults) {
            // A single denial makes the whole request count as denied.
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionsDenied();
                return;
            }
        }
        callback.onPermissionsGranted();
    }

    public interface PermissionCallback {
        void onPermissionsGranted();

        void onPermissionsDenied();
    }
}
