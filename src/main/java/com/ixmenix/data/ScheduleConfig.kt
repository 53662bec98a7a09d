package com.ixmenix.data

import com.ixmenix.schedule.BlockingWindow

/** Schéma exportable des réglages de sécurité (clés/empreinte jamais inclus). */
data class ScheduleConfig(
    val windows: List<BlockingWindow>,
    val unlockGraceMinutes: Int,
    val allowedApps: Set<String>
)
