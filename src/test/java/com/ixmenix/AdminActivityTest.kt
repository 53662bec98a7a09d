package com.ixmenix

import android.app.Activity
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.ixmenix.data.ScheduleConfig
import com.ixmenix.data.ScheduleConfigCodec
import com.ixmenix.schedule.BlockingWindow
import com.ixmenix.security.PasswordHasher
import com.ixmenix.ui.AdminActivity
import com.ixmenix.ui.AllowedAppsActivity
import com.ixmenix.ui.DayTimelineView
import java.io.File
import java.time.DayOfWeek.MONDAY
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The parent's settings behind the password gate. */
@RunWith(AppTestRunner::class)
class AdminActivityTest {
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AdminActivity.monday() = findViewById<ViewGroup>(R.id.day_container).getChildAt(0)
    private fun AdminActivity.mondayChips() = monday().findViewById<ChipGroup>(R.id.chip_group)

    private fun pick(hour: Int, minute: Int) = (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
        updateTime(hour, minute)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun AdminActivity.addMondayWindow(start: Int, end: Int) {
        monday().findViewById<View>(R.id.btn_add_window).performClick()
        pick(start, 0)
        pick(end, 0)
    }

    @Test fun onlyTheRightPasswordOpensTheSettings() {
        for (wrong in listOf("", "nope")) {
            assertNull(openAdmin(wrong).findViewById(R.id.day_container))
            assertEquals("Mot de passe incorrect", ShadowToast.getTextOfLatestToast())
        }
        assertNotNull(openAdmin().findViewById(R.id.day_container))
    }

    @Test fun windowFromThePickersIsStoredShownAndRemovable() {
        val admin = openAdmin()
        admin.addMondayWindow(22, 7)
        val window = BlockingWindow(MONDAY, LocalTime.of(22, 0), LocalTime.of(7, 0))
        assertEquals(listOf(window), repo.windows())
        val chip = admin.mondayChips().getChildAt(0) as Chip
        assertEquals("22:00 → 07:00", chip.text.toString())

        // The timeline paints the span from 22:00 to midnight over the free day.
        val timeline = admin.monday().findViewById<DayTimelineView>(R.id.timeline)
        timeline.layout(0, 0, 240, 20)
        val canvas = Canvas(Bitmap.createBitmap(240, 20, Bitmap.Config.ARGB_8888))
        timeline.draw(canvas)
        val blocked = shadowOf(canvas).getDrawnRect(1)
        assertEquals(app.getColor(R.color.lmp_blocked), blocked.paint.color)
        assertEquals(220f, blocked.left, 0.01f)
        assertEquals(240f, blocked.right, 0.01f)

        chip.performCloseIconClick()
        assertTrue(repo.windows().isEmpty())
        assertFalse(admin.mondayChips().getChildAt(0) is Chip)
    }

    @Test fun equalStartAndEndIsRefused() {
        val admin = openAdmin()
        admin.addMondayWindow(8, 8)
        assertEquals("Début et fin identiques", ShadowToast.getTextOfLatestToast())
        assertTrue(repo.windows().isEmpty())
    }

    @Test fun identifiersSaveButNotWithABlankKeyword() {
        val admin = openAdmin()
        val hash = repo.settings.passwordHash
        admin.type(R.id.input_admin_parent, "0611223344")
        admin.type(R.id.input_admin_sms, " ")
        admin.click(R.id.btn_save_identifiers)
        assertNull(repo.settings.parentPhone)

        admin.type(R.id.input_admin_sms, "STOP")
        admin.click(R.id.btn_save_identifiers)
        assertEquals("0611223344", repo.settings.parentPhone)
        assertEquals("STOP", repo.settings.smsSecret)
        assertEquals(hash, repo.settings.passwordHash)

        admin.type(R.id.input_admin_password, "nouveau")
        admin.click(R.id.btn_save_identifiers)
        assertTrue(PasswordHasher.verify("nouveau", repo.settings.passwordHash!!))
        assertEquals("", admin.text(R.id.input_admin_password))
    }

    @Test fun graceSavesOnlyAPositiveNumber() {
        val admin = openAdmin()
        for (bad in listOf("0", "abc")) {
            admin.type(R.id.input_unlock_grace, bad)
            admin.click(R.id.btn_save_grace)
            assertEquals(15, repo.settings.unlockGraceMinutes)
        }
        admin.type(R.id.input_unlock_grace, "40")
        admin.click(R.id.btn_save_grace)
        assertEquals(40, repo.settings.unlockGraceMinutes)
    }

    @Test fun lockNowHoldsUntilTheWindowEndElseADay() {
        val admin = openAdmin()
        admin.click(R.id.btn_lock_now)
        val inADay = LocalDateTime.now().plusHours(24)
        assertTrue(repo.settings.forceLockUntil!!.isAfter(inADay.minusMinutes(1)))

        blockToday()
        admin.click(R.id.btn_lock_now)
        assertEquals(LocalDate.now().plusDays(1).atStartOfDay(), repo.settings.forceLockUntil)
        assertEquals(
            "com.ixmenix.service.LockForegroundService",
            shadowOf(app).nextStartedService.component!!.className
        )
    }

    @Test fun exportedFileImportsBackAndAnInvalidOneChangesNothing() {
        val config = ScheduleConfig(listOf(BlockingWindow(MONDAY, LocalTime.of(20, 30), LocalTime.of(7, 0))), 25, setOf("org.example.maps"))
        repo.replaceWindows(config.windows)
        repo.settings.unlockGraceMinutes = config.unlockGraceMinutes
        repo.settings.allowedApps = config.allowedApps
        val admin = openAdmin()
        val file = File.createTempFile("config", ".json")
        admin.click(R.id.btn_export_config)
        answer(admin, Uri.fromFile(file))
        assertEquals(ScheduleConfigCodec.toJson(config), file.readText())
        assertEquals("Configuration exportée", ShadowToast.getTextOfLatestToast())

        repo.replaceWindows(emptyList())
        repo.settings.unlockGraceMinutes = 5
        repo.settings.allowedApps = emptySet()
        admin.click(R.id.btn_import_config)
        answer(admin, Uri.fromFile(file))
        assertEquals(config, ScheduleConfig(repo.windows(), repo.settings.unlockGraceMinutes, repo.settings.allowedApps))
        assertEquals("25", admin.text(R.id.input_unlock_grace))

        file.writeText("""{"v":9}""")
        admin.click(R.id.btn_import_config)
        answer(admin, Uri.fromFile(file))
        assertEquals("Fichier de config invalide", ShadowToast.getTextOfLatestToast())
        assertEquals(config.windows, repo.windows())
    }

    @Test fun importAnsweredAfterARotationIsStoredBehindTheGate() {
        val config = ScheduleConfig(listOf(BlockingWindow(MONDAY, LocalTime.of(20, 30), LocalTime.of(7, 0))), 25, emptySet())
        val file = File.createTempFile("config", ".json").apply { writeText(ScheduleConfigCodec.toJson(config)) }
        val screen = adminScreen()
        screen.get().click(R.id.btn_import_config)
        val request = shadowOf(screen.get()).nextStartedActivityForResult
        val rotated = screen.recreate().get()
        shadowOf(rotated).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(config.windows, repo.windows())
        assertEquals("Configuration importée", ShadowToast.getTextOfLatestToast())
        assertNotNull(rotated.findViewById(R.id.input_gate_password))
    }

    private fun answer(activity: Activity, uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun iconButtonHidesAndShowsTheLauncherEntry() {
        val admin = openAdmin()
        val alias = ComponentName(app, "com.ixmenix.Launcher")
        admin.click(R.id.btn_toggle_icon)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertEquals("Statut : masquée du tiroir d'applications", admin.text(R.id.text_icon_state))
        admin.click(R.id.btn_toggle_icon)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
    }

    @Test fun allowedAppsAreTheCheckedLauncherApps() {
        val maps = ComponentName("org.example.maps", "org.example.maps.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        openAdmin().click(R.id.btn_allowed_apps)
        val started = shadowOf(app).nextStartedActivity
        val list = Robolectric.buildActivity(AllowedAppsActivity::class.java, started).setup().get()
        val root = list.findViewById<ViewGroup>(android.R.id.content)
        val box = root.touchables.filterIsInstance<CheckBox>().single { "org.example.maps" in it.text }
        assertFalse(box.isChecked)
        box.performClick()
        assertEquals(setOf("org.example.maps"), repo.settings.allowedApps)
        box.performClick()
        assertEquals(emptySet<String>(), repo.settings.allowedApps)
    }
}
