/*
 * Plain JVM tests, with no Android runtime, of ScheduleEngine's window arithmetic,
 * LockController's lock decision, and ScheduleConfigCodec's JSON parsing. Most cases use one
 * overnight Monday window from 22:00 to 07:00; mon and tue build times on 2024-01-01 and on the
 * day after. The controller tests layer a grace (unlockedUntil) and a forced lock (forceLockUntil)
 * on top of that window.
 */
package com.ixmenix

import com.ixmenix.data.ScheduleConfig
import com.ixmenix.data.ScheduleConfigCodec
import com.ixmenix.schedule.BlockingWindow
import com.ixmenix.schedule.ScheduleEngine
import com.ixmenix.service.LockController
import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.WEDNESDAY
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeParseException
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The lock decision's rules and the config file's error paths (plain JVM). */
class ScheduleRulesTest {
    // 2024-01-01 is a Monday.
    private fun mon(h: Int, m: Int = 0) = LocalDateTime.of(2024, 1, 1, h, m)
    private fun tue(h: Int, m: Int = 0) = mon(h, m).plusDays(1)
    private val overnight = BlockingWindow(MONDAY, LocalTime.of(22, 0), LocalTime.of(7, 0))
    private val engine = ScheduleEngine(listOf(overnight))

    /**
     * The start is inclusive and the end exclusive: Monday 21:59 is open, 22:00 is blocked,
     * Tuesday 06:59 is blocked, and 07:00 is open.
     */
    @Test fun overnightWindowIsHalfOpenAndRunsPastMidnight() {
        assertFalse(engine.isBlocked(mon(21, 59)))
        assertTrue(engine.isBlocked(mon(22)))
        assertTrue(engine.isBlocked(tue(6, 59)))
        assertFalse(engine.isBlocked(tue(7)))
        // Monday's window does not cover Monday morning.
        assertFalse(engine.isBlocked(mon(6)))
    }

    /**
     * At exactly 22:00 the next boundary is the 07:00 end, not 22:00 itself; from Tuesday 07:00 it
     * is the following Monday at 22:00.
     */
    @Test fun nextBoundaryIsStrictlyAfterNow() {
        assertEquals(mon(22), engine.nextBoundary(mon(21)))
        assertEquals(tue(7), engine.nextBoundary(mon(22)))
        assertEquals(mon(22).plusWeeks(1), engine.nextBoundary(tue(7)))
    }

    /**
     * With start equal to end, the window runs for 24 hours: Wednesday 08:00 + 23 h is blocked,
     * but + 24 h (Thursday 08:00) is not.
     */
    @Test fun equalStartAndEndBlocksAWholeDay() {
        val day = ScheduleEngine(listOf(BlockingWindow(WEDNESDAY, LocalTime.of(8, 0), LocalTime.of(8, 0))))
        val wed8 = mon(8).plusDays(2)
        assertTrue(day.isBlocked(wed8.plusHours(23)))
        assertFalse(day.isBlocked(wed8.plusHours(24)))
    }

    /**
     * Inside a window this returns that window's end; before a window, the end of the coming one;
     * at the exact end instant, next week's end.
     */
    @Test fun currentOrNextWindowEnd() {
        assertEquals(tue(7), engine.currentOrNextWindowEnd(mon(23)))
        assertEquals(tue(7), engine.currentOrNextWindowEnd(mon(12)))
        assertEquals(tue(7).plusWeeks(1), engine.currentOrNextWindowEnd(tue(7)))
    }

    /**
     * With no windows, both lookups return null and nothing locks.
     */
    @Test fun noWindowAheadGivesNull() {
        val none = LockController(ScheduleEngine(emptyList()), null)
        assertNull(none.nextWindowBoundary(mon(12)))
        assertNull(none.currentOrNextWindowEnd(mon(12)))
        assertFalse(none.shouldLock(mon(12)))
    }

    /**
     * A grace until 23:00 opens the window at 22:30, but the grace end is exclusive, so 23:00
     * locks again; without a grace, 22:30 locks.
     */
    @Test fun graceOpensAWindowUntilItsEnd() {
        val grace = LockController(engine, unlockedUntil = mon(23))
        assertFalse(grace.shouldLock(mon(22, 30)))
        assertTrue(grace.shouldLock(mon(23)))
        assertTrue(LockController(engine, null).shouldLock(mon(22, 30)))
    }

    /**
     * A forced lock until 22:45 overrides the 23:00 grace at 22:30 and locks at noon outside any
     * window. At 22:45 the forced lock has ended and the grace still applies, so the answer is no
     * lock.
     */
    @Test fun forcedLockWinsOverGraceAndOutsideWindowsUntilItsEnd() {
        val forced = LockController(engine, unlockedUntil = mon(23), forceLockUntil = mon(22, 45))
        assertTrue(forced.shouldLock(mon(22, 30)))
        assertTrue(forced.shouldLock(mon(12)))
        assertFalse(forced.shouldLock(mon(22, 45)))
    }

    @Test fun configRoundTripsThroughJson() {
        val config = ScheduleConfig(listOf(overnight), 20, setOf("org.example.maps"))
        assertEquals(config, ScheduleConfigCodec.fromJson(ScheduleConfigCodec.toJson(config)))
    }

    /**
     * A file with only the version yields no windows, a grace of 15 and no packages.
     */
    @Test fun configDefaultsWhenArraysAndGraceAreMissing() {
        assertEquals(ScheduleConfig(emptyList(), 15, emptySet()), ScheduleConfigCodec.fromJson("""{"v":1}"""))
    }

    /**
     * The file is refused in each of these cases: a missing version, version 2, text that is not
     * JSON, an unknown day name, a time that cannot be parsed, and a window with no start. Each
     * case raises the exception type asserted for it.
     */
    @Test fun configRejectsBadFiles() {
        assertThrows(IllegalArgumentException::class.java) { ScheduleConfigCodec.fromJson("""{"windows":[]}""") }
        assertThrows(IllegalArgumentException::class.java) { ScheduleConfigCodec.fromJson("""{"v":2}""") }
        assertThrows(JSONException::class.java) { ScheduleConfigCodec.fromJson("not json") }
        assertThrows(IllegalArgumentException::class.java) {
            ScheduleConfigCodec.fromJson("""{"v":1,"windows":[{"day":"FUNDAY","start":"08:00","end":"09:00"}]}""")
        }
        assertThrows(DateTimeParseException::class.java) {
            ScheduleConfigCodec.fromJson("""{"v":1,"windows":[{"day":"MONDAY","start":"8h","end":"09:00"}]}""")
        }
        assertThrows(JSONException::class.java) {
            ScheduleConfigCodec.fromJson("""{"v":1,"windows":[{"day":"MONDAY","end":"09:00"}]}""")
        }
    }
}
