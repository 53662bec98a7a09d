/*
 * Declares a device admin receiver that adds no behaviour of its own.
 */
package com.solvitra.util;

import android.app.admin.DeviceAdminReceiver;

public class AdminComponent extends DeviceAdminReceiver {
}
