/*
 * Device-admin receiver that adds no callbacks of its own; componentName builds the ComponentName
 * for this class in the caller's package.
 */
package com.ixmenix.admin

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/** Receiver de l'administration de l'appareil. */
class LockAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun componentName(context: Context): ComponentName =
            ComponentName(context, LockAdminReceiver::class.java)
    }
}
