/*
 * Exercises the timer screen from com.solvitra. The user types hours, minutes and seconds; save
 * schedules an exact AlarmManager alarm, stores the target time where
 * CommonUtil.readTimeFromSharedPreference finds it, and finishes the screen. Reopening the screen
 * shows the running countdown and a stop row. AlarmReceiver locks the device when it fires, but
 * only if the admin is active. Every test except the disclosure one grants the admin through the
 * DevicePolicyManager shadow first.
 */
package com.ixmenix

import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ixmenix.admin.LockAdminReceiver
import com.solvitra.activity.LockScreenActivity
import com.solvitra.util.CommonUtil
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The timer screen (com.solvitra): a device lock after a typed delay. */
@RunWith(AppTestRunner::class)
class LockScreenTest {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Read at each access, so an assertion sees the keyguard state after the receiver has run.
     */
    private val locked get() = app.getSystemService(KeyguardManager::class.java).isDeviceLocked

    /**
     * Runs before each test so that scheduling takes the exact path, which the tests check through
     * WINDOW_EXACT.
     */
    @Before fun exactAlarmsAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    private fun grantAdmin() =
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(LockAdminReceiver.componentName(app))

    private fun open() = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()

    /**
     * Fills all three fields, then presses save; an empty string leaves that field blank.
     */
    private fun LockScreenActivity.type(hour: String, minute: String, second: String) {
        findViewById<EditText>(R.id.edit_text_hour).setText(hour)
        findViewById<EditText>(R.id.edit_text_minute).setText(minute)
        findViewById<EditText>(R.id.edit_text_second).setText(second)
        findViewById<View>(R.id.button_save).performClick()
    }

    private fun LockScreenActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * 1 h, 2 min and 5 s make 62 min 5 s, which is 3725 s from now; a 3 s tolerance covers the
     * time the test takes to run.
     */
    @Test fun typedDelaySchedulesAnExactLockAndReopeningShowsIt() {
        grantAdmin()
        val screen = open()
        val expected = Calendar.getInstance().apply { add(Calendar.MINUTE, 62); add(Calendar.SECOND, 5) }.timeInMillis
        screen.type("1", "2", "5")
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(Math.abs(alarm.triggerAtMs - expected) < 3000)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertTrue(screen.isFinishing)
        // The toast begins with msg_count_down_started, and further text may follow it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.msg_count_down_started)))

        // A fresh screen reads the stored time and opens in its running state: the details and
        // stop rows are shown and the entry row is hidden.
        val again = open()
        assertTrue(again.shows(R.id.time_details_row) && again.shows(R.id.button_stop_row))
        assertFalse(again.shows(R.id.time_entry_row))
    }

    /**
     * "1", "", "" gives 1 h + 0 min + 0 s, so the alarm is due one hour from now.
     */
    @Test fun fieldsLeftEmptyWithoutLeavingThemCountAsZero() {
        grantAdmin()
        val expected = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }.timeInMillis
        open().type("1", "", "")
        assertTrue(Math.abs(alarms.scheduledAlarms.single().triggerAtMs - expected) < 3000)
    }

    /**
     * With no admin active the screen opens a disclosure dialog first; its positive button asks
     * for ACTION_ADD_DEVICE_ADMIN for this app's receiver, and a cancelled answer closes the
     * screen.
     */
    @Test fun withoutAdminTheDisclosureAsksTheSystemForIt() {
        val screen = open()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        assertEquals(
            LockAdminReceiver.componentName(app),
            request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)
        )
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)
    }

    /**
     * A blank entry and an all-zero entry are both refused: each raises its own toast, giving two
     * toasts. No alarm is set, and the screen stays open.
     */
    @Test fun blankOrDefaultDelayIsRefused() {
        grantAdmin()
        val screen = open()
        screen.type("", "", "")
        assertEquals(app.getString(R.string.msg_no_value), ShadowToast.getTextOfLatestToast())
        screen.type("00", "00", "00")
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(screen.isFinishing)
    }

    /**
     * Sets a 10-minute timer, then reopens the screen to stop it; stopping cancels the alarm,
     * deletes the stored time and returns the screen to entry.
     */
    @Test fun stopCancelsTheAlarmAndReturnsToEntry() {
        grantAdmin()
        open().type("0", "10", "0")
        val screen = open()
        screen.findViewById<View>(R.id.button_stop).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(CommonUtil.readTimeFromSharedPreference(app))
        assertTrue(screen.shows(R.id.time_entry_row))
        assertFalse(screen.shows(R.id.button_stop_row))
    }

    @Test fun alarmLocksTheDeviceOnlyWhileAdminIsActive() {
        grantAdmin()
        open().type("0", "0", "30")
        val alarm = alarms.scheduledAlarms.single()
        // Removing the admin and then sending the receiver's broadcast directly shows that it
        // neither locks nor clears the stored time.
        app.getSystemService(DevicePolicyManager::class.java).removeActiveAdmin(LockAdminReceiver.componentName(app))
        app.sendBroadcast(Intent(app, com.solvitra.util.AlarmReceiver::class.java))
        idle()
        assertFalse(locked)
        assertNotNull(CommonUtil.readTimeFromSharedPreference(app))

        grantAdmin()
        // Once the admin is granted again, firing the real alarm locks the device and clears the
        // stored time.
        alarms.fireAlarm(alarm)
        idle()
        assertTrue(locked)
        assertNull(CommonUtil.readTimeFromSharedPreference(app))
    }
}
