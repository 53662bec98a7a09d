package com.ixmenix.data

import android.content.Context
import com.ixmenix.schedule.BlockingWindow
import com.ixmenix.schedule.ScheduleEngine
import com.ixmenix.service.LockController

/**
 * Façade de persistance : mémoïse les plages et expose un LockController
 * prêt à l'emploi.
 */
class LockRepository private constructor(context: Context) {

    private val db = ScheduleDatabase.get(context)
    private val dao = db.scheduleDao()
    val settings = SettingsStore(context)

    @Volatile private var cachedWindows: List<BlockingWindow>? = null

    /**
     * The first call reads every row from the DAO. Later calls return the cached list until
     * replaceWindows is called.
     */
    fun windows(): List<BlockingWindow> =
        cachedWindows ?: dao.getAll().map { it.toDomain() }.also { cachedWindows = it }

    /**
     * Clears the table and then inserts each window one by one, in one transaction. If an insert
     * throws partway through, the table keeps its old rows and the cache is not updated.
     */
    fun replaceWindows(windows: List<BlockingWindow>) {
        db.runInTransaction {
            dao.clear()
            windows.forEach { dao.insert(WindowEntity.fromDomain(it)) }
        }
        cachedWindows = windows
    }

    /**
     * Each call builds a new engine from the current window list.
     */
    fun engine() = ScheduleEngine(windows())

    /**
     * The unlock and forced-lock deadlines are read at call time, so a controller does not see
     * later changes.
     */
    fun controller() = LockController(
        engine(),
        settings.unlockedUntil,
        settings.forceLockUntil
    )

    companion object {
        @Volatile private var instance: LockRepository? = null
        fun get(context: Context): LockRepository =
            instance ?: synchronized(this) {
                // This is a second check under the lock, so two threads that race cannot create
                // two instances.
                instance ?: LockRepository(context.applicationContext).also { instance = it }
            }
    }
}
