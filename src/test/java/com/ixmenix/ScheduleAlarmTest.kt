/*
 * Checks three things: that the schedule survives a round trip through repo and ScheduleDatabase,
 * that AlarmScheduler sets its alarm at the next window boundary, and that
 * LockApplication.onCreate enqueues the heartbeat work. blockToday makes today a whole-day window,
 * so the next boundary is always tomorrow's midnight, held in tomorrow as epoch milliseconds in
 * the system zone.
 */
package com.ixmenix

import android.app.AlarmManager
import androidx.work.WorkManager
import com.ixmenix.schedule.BlockingWindow
import com.ixmenix.scheduling.AlarmScheduler
import com.ixmenix.service.LockForegroundService
import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.SATURDAY
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The schedule in Room, the alarm chain at its boundaries, and the heartbeat. */
@RunWith(AppTestRunner::class)
class ScheduleAlarmTest {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Returns null once the shadowed start queue is empty, which lets the polling loop below keep
     * waiting.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test fun windowsComeBackFromTheDatabase() {
        val windows = listOf(
            BlockingWindow(MONDAY, LocalTime.of(22, 0), LocalTime.of(7, 0)),
            BlockingWindow(SATURDAY, LocalTime.of(13, 30), LocalTime.of(15, 45)),
        )
        repo.replaceWindows(windows)
        // Dropping the cached repository and database makes the next read come from storage rather
        // than from memory.
        TestHarness.forgetSingletons()
        assertEquals(windows.toSet(), repo.windows().toSet())
        // Replacing the windows with a single one removes the other from storage; with one
        // element, list order cannot differ.
        repo.replaceWindows(windows.take(1))
        TestHarness.forgetSingletons()
        assertEquals(windows.take(1), repo.windows())
    }

    @Test fun alarmAtTheBoundaryReachesTheReceiverWhichSetsTheNextOne() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        blockToday()
        AlarmScheduler.schedule(app)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(tomorrow, alarm.triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)

        // The fired alarm reaches the receiver, which schedules the next boundary (still
        // tomorrow's midnight, since today is still blocked) and starts the guard.
        alarms.fireAlarm(alarm)
        idle()
        assertEquals(tomorrow, alarms.scheduledAlarms.single().triggerAtMs)
        assertEquals(LockForegroundService::class.java.name, startedService())
    }

    /**
     * Without permission for exact alarms, the scheduler falls back to an inexact alarm, which the
     * shadow reports as WINDOW_HEURISTIC.
     */
    @Test fun inexactAlarmWhenExactOnesAreNotAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        blockToday()
        AlarmScheduler.schedule(app)
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.scheduledAlarms.single().windowLengthMs)
    }

    @Test fun startAfterSetupEnqueuesTheHeartbeatWhichReschedulesAndStartsTheGuard() {
        blockToday()
        repo.settings.setupComplete = true
        // A second onCreate with setupComplete set enqueues the unique periodic work.
        app.onCreate()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("lmp_heartbeat").get()
        assertEquals(1, work.size)
        // The periodic work runs at once, between WorkManager's threads and the main looper.
        var service: String? = null
        // Polls up to 100 times at 100 ms (at most about 10 s), idling the main looper each time
        // so that work finished on WorkManager's threads can post its start.
        for (i in 0 until 100) {
            if (service != null) break
            Thread.sleep(100)
            idle()
            service = startedService()
        }
        assertEquals(LockForegroundService::class.java.name, service)
        // One more idle lets the heartbeat's rescheduling reach AlarmManager.
        idle()
        assertEquals(tomorrow, alarms.scheduledAlarms.single().triggerAtMs)
    }
}
