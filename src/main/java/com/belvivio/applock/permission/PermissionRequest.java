/*
 * Builder-style helper: the setters store the listener, messages and permission list, then start()
 * checks the permissions once and picks one of three outcomes. Only the already-granted case calls
 * the listener here. The system request started from the rationale dialog reports back to the
 * activity's permission callback under REQUEST_CODE, not to this class.
 */
package com.belvivio.applock.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions. Reports to the listener when all are held already; otherwise
 * explains why with the rationale message, or, after an earlier denial, points to the app's
 * settings page.
 */
public class PermissionRequest {

    /**
     * Request code passed to requestPermissions, so the activity can tell this request's result
     * apart from others.
     */
    private static final int REQUEST_CODE = 2017;

    private Activity activity;
    private PermissionGrantedListener listener;
    private String rationaleMessage;
    private String deniedMessage;
    private String settingsText;
    private String[] permissions;

    public PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public PermissionRequest setListener(PermissionGrantedListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionRequest setRationaleMessage(String rationaleMessage) {
        this.rationaleMessage = rationaleMessage;
        return this;
    }

    public PermissionRequest setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public PermissionRequest setSettingsText(String settingsText) {
        this.settingsText = settingsText;
        return this;
    }

    /**
     * Replaces any list set before.
     */
    public PermissionRequest setPermissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * The permissions and the listener must be set before start. An empty permission array leaves
     * granted true and calls the listener at once.
     */
    public void start() {
        boolean granted = true;
        boolean deniedBefore = false;
        // Every permission is checked. One missing grant makes the whole request ungranted, and
        // one permission with a rationale flag selects the settings dialog.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                deniedBefore = true;
            }
        }

        if (granted) {
            listener.onPermissionGranted();
        } else if (deniedBefore) {
            // This dialog requests nothing itself. Its positive button opens the app's system
            // details page, and Cancel closes it without calling the listener.
            new AlertDialog.Builder(activity)
                    .setMessage(deniedMessage)
                    .setPositiveButton(settingsText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            // The request is made only after OK. There is no negative button, and dismissing the
            // dialog any other way sends no request.
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleMessage)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                        }
                    })
                    .show();
        }
    }
}
