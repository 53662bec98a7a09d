/*
 * Weekly blocking interval: a weekday with start and end times.
 */
package com.ixmenix.schedule

import java.time.DayOfWeek
import java.time.LocalTime

data class BlockingWindow(
    val day: DayOfWeek,
    val start: LocalTime,
    val end: LocalTime,
)
