/*
 * Every 15 minutes via WorkManager, re-arms the boundary alarm and starts the lock service.
 * enqueue uses one unique name with KEEP, so repeated calls leave an existing schedule in place.
 */
package com.ixmenix.scheduling

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ixmenix.service.LockForegroundService
import java.util.concurrent.TimeUnit

/** Periodic worker that reschedules the alarm chain and restarts the lock service. */
class HeartbeatWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        // Each step is wrapped on its own, so a failure in one neither skips the other nor fails
        // the work.
        runCatching { AlarmScheduler.schedule(applicationContext) }
        runCatching { LockForegroundService.start(applicationContext) }
        return Result.success()
    }

    companion object {
        private const val NAME = "lmp_heartbeat"
        fun enqueue(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<HeartbeatWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
