package com.ixmenix

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app in its host, Robolectric (README: `mvn -q test -Dtest=Start`): LockApplication
 * is created from the manifest, the launcher entry is opened, and what its screen shows is printed.
 */
@RunWith(AppTestRunner::class)
class Start {
    @Test
    fun openLauncherEntry() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val target = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        println("Launcher entry: ${launch.component!!.className} -> ${target.targetActivity}")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(target.targetActivity) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("Screen: ${activity.javaClass.simpleName}")
        print(activity.window.decorView, "  ")
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.let { "[$it]" }.orEmpty() }
            if (text.isNotEmpty()) println("$indent$text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
    }
}
