package com.ixmenix.data

object NetworkBlockStatusResolver {
    /**
     * Order matters: when desired is false, the result is DISABLED even if the block is active.
     */
    fun of(desired: Boolean, active: Boolean): NetworkBlockStatus = when {
        !desired -> NetworkBlockStatus.DISABLED
        active -> NetworkBlockStatus.ACTIVE
        else -> NetworkBlockStatus.PENDING
    }

    // Alerte une seule fois, une fois le seuil de ticks en attente atteint.
    fun shouldAlertVpnDrop(pendingTicks: Int, thresholdTicks: Int, alreadySent: Boolean) =
        pendingTicks >= thresholdTicks && !alreadySent
}
