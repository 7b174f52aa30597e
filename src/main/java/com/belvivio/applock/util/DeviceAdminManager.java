/*
 * Wraps DevicePolicyManager calls for the app's own admin component, which the constructor
 * resolves once from AdminReceiver.
 */
package com.belvivio.applock.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.belvivio.applock.receivers.AdminReceiver;

/**
 * This class is used to manage device admin related tasks.
 */
public class DeviceAdminManager {
    private Context context;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    public DeviceAdminManager(Context context) {
        this.context = context;
        devicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this.context, AdminReceiver.class);
    }

    /**
     * True only while the user has this component active as a device administrator.
     */
    public boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Deactivates this app's own admin component; the platform lets only the owning app remove it.
     */
    public void removeAdmin() {
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }

}
