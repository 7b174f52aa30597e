package com.belvivio.applock.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin of the uninstall shield; while it is active the app cannot be uninstalled.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
