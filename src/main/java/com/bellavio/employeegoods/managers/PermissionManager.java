/*
 * Keeps one lazily created instance, guarded by a synchronized getter, that asks for a single
 * runtime permission only when it is not granted yet.
 */
package com.bellavio.employeegoods.managers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionManager {
    private static PermissionManager mInstance;

    public static synchronized PermissionManager getInstance() {
        if (mInstance == null)
            mInstance = new PermissionManager();
        return mInstance;
    }

    // The answer comes to the activity's onRequestPermissionsResult with request code 555.
    public void requestPermission(Activity iActivity, String iPermission) {
        // An already granted permission makes no request, so the activity gets no callback and
        // must not wait for one.
        if (ContextCompat.checkSelfPermission(iActivity, iPermission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(iActivity, new String[]{iPermission}, 555);
    }
}
