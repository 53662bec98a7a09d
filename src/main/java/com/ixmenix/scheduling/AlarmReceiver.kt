package com.ixmenix.scheduling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixmenix.service.LockForegroundService

/**
 * Receives AlarmScheduler's alarm at each schedule boundary: it sets the alarm for the next
 * boundary and starts the guard service, which re-evaluates the lock at once.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        runCatching { AlarmScheduler.schedule(context) }
        runCatching { LockForegroundService.start(context) }
    }
}
