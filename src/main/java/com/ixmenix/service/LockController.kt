package com.ixmenix.service

import com.ixmenix.schedule.ScheduleEngine
import java.time.LocalDateTime

/**
 * Pure decision of whether the device must be locked at a given moment.
 * @param engine blocked-window engine
 * @param unlockedUntil grace period after a password unlock (null = inactive)
 * @param forceLockUntil forced lock held until this time (null = inactive)
 */
class LockController(
    private val engine: ScheduleEngine,
    private val unlockedUntil: LocalDateTime?,
    private val forceLockUntil: LocalDateTime? = null
) {
    /**
     * The forced lock wins over everything, including an active unlock grace. Both end times are
     * exclusive: at exactly unlockedUntil the device locks again.
     */
    fun shouldLock(now: LocalDateTime): Boolean {
        if (forceLockUntil != null && now.isBefore(forceLockUntil)) return true
        if (!engine.isBlocked(now)) return false
        // Within a blocked window the device stays locked unless a grace period is running.
        return unlockedUntil == null || !now.isBefore(unlockedUntil)
    }

    fun nextWindowBoundary(now: LocalDateTime): LocalDateTime? = engine.nextBoundary(now)

    fun currentOrNextWindowEnd(now: LocalDateTime): LocalDateTime? =
        engine.currentOrNextWindowEnd(now)
}
