package com.ixmenix.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** Shows or hides the app in the launcher by switching the `.Launcher` activity-alias. */
object LauncherIcon {
    fun show(context: Context) = set(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)

    fun hide(context: Context) = set(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)

    // DONT_KILL_APP keeps the settings screen open while the icon changes.
    private fun set(context: Context, state: Int) =
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, "${context.packageName}.Launcher"),
            state,
            PackageManager.DONT_KILL_APP
        )
}
