package com.ixmenix.schedule

import java.time.LocalDateTime

/**
 * Pure scheduling logic working on explicit [LocalDateTime] values.
 */
class ScheduleEngine(private val windows: List<BlockingWindow>) {

    /** All concrete [start, end) intervals from the day before [reference] up to eight days after, accounting for overnight spans. */
    private fun intervals(reference: LocalDateTime): List<Pair<LocalDateTime, LocalDateTime>> {
        val out = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()
        // Starting a day early catches an overnight window begun yesterday that still covers the
        // reference time.
        for (offset in -1..8) {
            val date = reference.toLocalDate().plusDays(offset.toLong())
            for (w in windows) {
                if (date.dayOfWeek != w.day) continue
                val start = LocalDateTime.of(date, w.start)
                // Equal start and end counts as overnight, so the window lasts a full 24 hours
                // rather than being empty.
                val end = if (w.end <= w.start) {
                    LocalDateTime.of(date.plusDays(1), w.end)
                } else {
                    LocalDateTime.of(date, w.end)
                }
                out += start to end
            }
        }
        return out
    }

    /**
     * Intervals are half-open: blocked at the start minute, unblocked at the end minute.
     */
    fun isBlocked(now: LocalDateTime): Boolean =
        intervals(now).any { (s, e) -> !now.isBefore(s) && now.isBefore(e) }

    /** The next instant where blocking flips state after [now], or null if none within ~8 days. */
    fun nextBoundary(now: LocalDateTime): LocalDateTime? {
        val candidates = mutableListOf<LocalDateTime>()
        for ((s, e) in intervals(now)) {
            // Strict isAfter keeps a boundary equal to now out, so an alarm firing at a boundary
            // schedules the one after it.
            if (s.isAfter(now)) candidates += s
            if (e.isAfter(now)) candidates += e
        }
        return candidates.minOrNull()
    }

    /** End of the window containing [now], or the next window end after now. */
    fun currentOrNextWindowEnd(now: LocalDateTime): LocalDateTime? {
        // Overlapping windows are not merged, so this is the earliest end, not necessarily when
        // blocking stops.
        return intervals(now)
            .filter { (_, e) -> e.isAfter(now) }
            .minByOrNull { it.second }
            ?.second
    }
}
