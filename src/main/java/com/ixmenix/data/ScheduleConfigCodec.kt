/*
 * Converts a ScheduleConfig to and from versioned, indented JSON text. toJson writes each window
 * as its day name plus zero-padded HH:mm start and end times; fromJson checks the version first,
 * then rebuilds the windows and the allowed-app set.
 */
package com.ixmenix.data

import com.ixmenix.schedule.BlockingWindow
import java.time.DayOfWeek
import java.time.LocalTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ScheduleConfigCodec {
    /**
     * Written under "v". fromJson reads a missing "v" as 0, so text without it fails the version
     * check.
     */
    private const val VERSION = 1

    @Throws(JSONException::class)
    fun toJson(config: ScheduleConfig): String {
        val windows = JSONArray().apply {
            config.windows.forEach {
                put(
                    JSONObject()
                        .put("day", it.day.name)
                        .put("start", fmt(it.start))
                        .put("end", fmt(it.end))
                )
            }
        }
        return JSONObject()
            .put("v", VERSION)
            .put("windows", windows)
            .put("unlockGraceMinutes", config.unlockGraceMinutes)
            .put("allowedApps", JSONArray(config.allowedApps.toList()))
            .toString(2)
    }

    @Throws(JSONException::class)
    fun fromJson(json: String): ScheduleConfig {
        val root = JSONObject(json)
        val version = root.optInt("v", 0)
        // require throws IllegalArgumentException, not JSONException, when the version does not
        // match.
        require(version == VERSION) { "Version de config non supportée : $version" }

        val windows = mutableListOf<BlockingWindow>()
        // A missing windows or allowedApps array gives an empty collection. A malformed entry
        // throws instead (unknown day name, unparsable time), which aborts the whole import.
        val arr = root.optJSONArray("windows") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            windows += BlockingWindow(
                DayOfWeek.valueOf(o.getString("day")),
                LocalTime.parse(o.getString("start")),
                LocalTime.parse(o.getString("end"))
            )
        }

        val apps = mutableSetOf<String>()
        val appsArr = root.optJSONArray("allowedApps") ?: JSONArray()
        // Repeated package names collapse into one entry in the set.
        for (i in 0 until appsArr.length()) apps += appsArr.getString(i)

        // Grace defaults to 15 minutes when the key is absent.
        return ScheduleConfig(
            windows = windows,
            unlockGraceMinutes = root.optInt("unlockGraceMinutes", 15),
            allowedApps = apps
        )
    }

    /**
     * Formats 9:05 as "09:05" in ASCII digits whatever the locale, which LocalTime.parse reads back.
     */
    private fun fmt(t: LocalTime) = "%02d:%02d".format(Locale.ROOT, t.hour, t.minute)
}
