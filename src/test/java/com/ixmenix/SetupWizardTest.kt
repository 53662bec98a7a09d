/*
 * Covers the first-run SetupWizardActivity reached through the launcher alias, its identity form,
 * its permission checklist, and CrashReportActivity. A completed first run stores the parent
 * phone, the SMS keyword and a password hash in repo. It also sets one alarm, starts the guard,
 * enqueues the heartbeat and opens AdminActivity. Once setupComplete is set, the launcher entry
 * forwards to AdminActivity and closes. The force_checklist extra opens the same activity as a
 * checklist only.
 */
package com.ixmenix

import android.app.Activity
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.work.WorkManager
import com.ixmenix.admin.LockAdminReceiver
import com.ixmenix.schedule.BlockingWindow
import com.ixmenix.security.PasswordHasher
import com.ixmenix.service.LockForegroundService
import com.ixmenix.ui.AdminActivity
import com.ixmenix.ui.CrashReportActivity
import com.ixmenix.ui.SetupWizardActivity
import java.time.DayOfWeek.MONDAY
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** First-run setup behind the launcher entry, its permission checklist, and the crash screen. */
@RunWith(AppTestRunner::class)
class SetupWizardTest {
    /** Opens the launcher entry as the launcher does: the alias resolves to its target activity. */
    private fun launch(): SetupWizardActivity {
        // Resolves the launcher intent the way a launcher would; the resolved entry is an alias
        // whose targetActivity must be the wizard.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SetupWizardActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.targetActivity)
        return Robolectric.buildActivity(SetupWizardActivity::class.java, intent).setup().get()
    }

    /**
     * Fills the parent phone, the SMS keyword and the password, then presses finish.
     */
    private fun Activity.finishWith(parent: String, keyword: String, password: String) {
        findViewById<EditText>(R.id.input_parent).setText(parent)
        findViewById<EditText>(R.id.input_sms_secret).setText(keyword)
        findViewById<EditText>(R.id.input_password).setText(password)
        findViewById<View>(R.id.btn_finish).performClick()
    }

    private fun Activity.status(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun firstRunStoresTheIdentifiersAndStartsEverything() {
        // One Monday window gives AlarmScheduler a boundary, so exactly one alarm is expected
        // afterwards.
        repo.replaceWindows(listOf(BlockingWindow(MONDAY, LocalTime.of(21, 0), LocalTime.of(7, 0))))
        val wizard = launch()
        assertEquals(View.VISIBLE, wizard.findViewById<View>(R.id.card_identity).visibility)
        // A parent number made only of a space counts as none, so parentPhone stays null.
        wizard.finishWith(" ", "STOP", "secret")

        assertTrue(repo.settings.setupComplete)
        assertNull(repo.settings.parentPhone)
        assertEquals("STOP", repo.settings.smsSecret)
        // Only a hash is stored, and verify accepts the original password against it.
        assertTrue(PasswordHasher.verify("secret", repo.settings.passwordHash!!))
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        assertEquals(LockForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("lmp_heartbeat").get().size)
        assertEquals(AdminActivity::class.java.name, shadowOf(wizard).nextStartedActivity.component!!.className)
        assertTrue(wizard.isFinishing)

        // From now on the launcher entry goes to the password gate.
        val again = launch()
        assertTrue(again.isFinishing)
        assertEquals(AdminActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    /**
     * The blank password is caught first and the blank keyword second, each with its own toast.
     * Nothing is stored, not even the valid phone number, and the wizard stays open.
     */
    @Test fun blankPasswordOrKeywordIsRefused() {
        val wizard = launch()
        wizard.finishWith("0611223344", "STOP", "")
        assertEquals("Le mot de passe ne peut pas être vide", ShadowToast.getTextOfLatestToast())
        wizard.finishWith("0611223344", "", "secret")
        assertEquals("Le mot-clé SMS ne peut pas être vide", ShadowToast.getTextOfLatestToast())
        assertFalse(repo.settings.setupComplete)
        assertNull(repo.settings.passwordHash)
        assertNull(repo.settings.parentPhone)
        assertFalse(wizard.isFinishing)
    }

    /**
     * With force_checklist the identity card is hidden, and finish just closes the screen without
     * marking setup complete.
     */
    @Test fun checklistOnlyHidesTheIdentityCardAndJustCloses() {
        val intent = Intent(app, SetupWizardActivity::class.java).putExtra("force_checklist", true)
        val checklist = Robolectric.buildActivity(SetupWizardActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, checklist.findViewById<View>(R.id.card_identity).visibility)
        checklist.findViewById<View>(R.id.btn_finish).performClick()
        assertTrue(checklist.isFinishing)
        assertFalse(repo.settings.setupComplete)
    }

    @Test fun statusLinesFollowThePermissionsAndButtonsOpenTheirScreens() {
        // Exact alarms are disallowed before the activity is built, so all four status lines start
        // out marked ❌.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val controller = Robolectric.buildActivity(SetupWizardActivity::class.java).setup()
        val wizard = controller.get()
        val lines = listOf(R.id.status_admin, R.id.status_overlay, R.id.status_battery, R.id.status_exact_alarm)
        assertTrue(lines.all { wizard.status(it).startsWith("❌") })

        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(LockAdminReceiver.componentName(app))
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The status lines are recomputed on resume, so a pause/resume after the grants turns all
        // four to ✅.
        controller.pause().resume()
        assertTrue(lines.all { wizard.status(it).startsWith("✅") })

        // Each button opens its system screen by action; the autostart button falls back to the
        // app's details settings.
        val screens = mapOf(
            R.id.btn_admin to DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
            R.id.btn_overlay to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            R.id.btn_battery to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            R.id.btn_exact_alarm to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            R.id.btn_autostart to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )
        // nextStartedActivity consumes each start, so every button is checked against its own
        // intent.
        for ((button, action) in screens) {
            wizard.findViewById<View>(button).performClick()
            assertEquals(action, shadowOf(wizard).nextStartedActivity.action)
        }
    }

    /**
     * The trace passed as an extra is shown in a view inside a ScrollView; findViewsWithText
     * matches on a substring, so the exception's class and message are enough to find it.
     */
    @Test fun crashScreenShowsTheTrace() {
        val intent = Intent(app, CrashReportActivity::class.java).putExtra("trace", "java.lang.IllegalStateException: boom")
        val screen = Robolectric.buildActivity(CrashReportActivity::class.java, intent).setup().get()
        val found = arrayListOf<View>()
        screen.window.decorView.findViewsWithText(found, "IllegalStateException: boom", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(found.single().parent is ScrollView)
    }
}
