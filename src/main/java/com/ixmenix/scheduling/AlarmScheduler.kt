/*
 * Sets a single wake-up alarm for the next moment the blocking schedule changes state, delivered
 * as a broadcast to AlarmReceiver. schedule reads the engine from LockRepository, converts that
 * boundary to epoch milliseconds in the device time zone, and picks exact or inexact delivery. The
 * PendingIntent has a fixed request code and the update flag, so each call replaces the earlier
 * alarm rather than adding another.
 */
package com.ixmenix.scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ixmenix.data.LockRepository
import java.time.LocalDateTime
import java.time.ZoneId

object AlarmScheduler {
    private const val REQ_CODE = 100

    /** True below Android 12, or when exact alarms may be scheduled. */
    fun shouldUseExact(sdkInt: Int, canScheduleExact: Boolean): Boolean =
        sdkInt < Build.VERSION_CODES.S || canScheduleExact

    /** Schedule (or reschedule) the next alarm at the next schedule boundary. */
    fun schedule(context: Context) {
        val now = LocalDateTime.now()
        // If the engine finds no boundary in its range, no alarm is set.
        val next = LockRepository.get(context).engine().nextBoundary(now) ?: return
        val triggerAt = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        val am = context.getSystemService(AlarmManager::class.java)
        val pi = PendingIntent.getBroadcast(
            context, REQ_CODE, Intent(context, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val exactAllowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.canScheduleExactAlarms()
        } else true

        if (shouldUseExact(Build.VERSION.SDK_INT, exactAllowed)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }
}
