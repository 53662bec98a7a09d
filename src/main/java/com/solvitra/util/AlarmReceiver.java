/*
 * Locks the device when its broadcast arrives, but only while the admin component is active;
 * otherwise it does nothing and the stored time stays.
 */
package com.solvitra.util;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixmenix.admin.LockAdminReceiver;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = LockAdminReceiver.Companion.componentName(context);

        if (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent)) {
            // Clearing the stored time first makes the screen show the time entry fields again,
            // not a passed countdown.
            CommonUtil.removeTimeFromSharedPreference(context);
            devicePolicyManager.lockNow();
        }
    }
}
