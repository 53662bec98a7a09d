package com.ixmenix

import android.content.Intent
import com.ixmenix.ui.SetupWizardActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun launches() {
        val ctx = RuntimeEnvironment.getApplication()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        println("launch=$launch")
        val a = Robolectric.buildActivity(SetupWizardActivity::class.java, launch).setup().get()
        println(a.window.decorView)
    }
}
