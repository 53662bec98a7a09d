/*
 * Runs as a sticky foreground service that re-evaluates the lock state every TICK_MS on the main
 * thread. Each tick first clears expired grace and forced-lock times in the repository settings.
 * It then reconciles the network-blocking VPN with the networkBlocked setting, possibly texting
 * the parent when the tunnel stays down, and finally asks the repository's controller whether to
 * lock. A lock is shown through LockOverlay when overlay permission is granted, otherwise through
 * the device-admin fallback, and alert-sent flags kept in settings limit each SMS to once per
 * incident until the condition recovers.
 */
package com.ixmenix.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import com.ixmenix.data.LockRepository
import com.ixmenix.data.NetworkBlockStatusResolver
import java.time.LocalDateTime

class LockForegroundService : Service() {

    /**
     * Main-looper handler, so every evaluation and every overlay add or remove runs on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var repo: LockRepository
    /**
     * Counts consecutive ticks in which blocking is wanted but the tunnel is not up; any other
     * tick resets it to zero, so only an uninterrupted failure accumulates.
     */
    private var vpnPendingTicks = 0
    private val tick = object : Runnable {
        // The runnable reschedules itself only after evaluate returns, so ticks never overlap;
        // onDestroy removes the pending callback to end the loop.
        override fun run() { evaluate(); handler.postDelayed(this, TICK_MS) }
    }

    override fun onCreate() {
        super.onCreate()
        repo = LockRepository.get(this)
        // startForeground is called in onCreate because the service is launched with
        // startForegroundService, which requires it promptly.
        startForeground(NOTIF_ID, buildNotification())
        handler.post(tick)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and the recreated
     * instance restarts the tick in onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() { handler.removeCallbacks(tick); super.onDestroy() }

    private fun evaluate() {
        val now = LocalDateTime.now()
        // Expire stale unlock grace and forced locks.
        val graceEnd = repo.settings.unlockedUntil
        // Example: with unlockedUntil at 20:15, the tick at 20:15:00 is not before it, so the
        // grace is cleared and later reads see none.
        if (graceEnd != null && !now.isBefore(graceEnd)) repo.settings.unlockedUntil = null
        val forceEnd = repo.settings.forceLockUntil
        if (forceEnd != null && !now.isBefore(forceEnd)) repo.settings.forceLockUntil = null

        // VPN sync: start the block tunnel when enabled, stop it when disabled.
        val netWanted = repo.settings.networkBlocked
        val netActive = NetworkBlockVpnService.isActive()
        if (netWanted && !netActive) {
            // Start is requested on every tick until the tunnel reports active, and each request
            // adds one pending tick toward VPN_ALERT_TICKS.
            NetworkBlockVpnService.start(this)
            vpnPendingTicks++
        } else if (!netWanted && netActive) {
            NetworkBlockVpnService.stop(this)
            vpnPendingTicks = 0
        } else {
            vpnPendingTicks = 0
        }
        // Once the tunnel is up again the flag is re-armed, so a later outage can alert once more.
        if (netActive && repo.settings.vpnDropAlertSent) repo.settings.vpnDropAlertSent = false
        if (NetworkBlockStatusResolver.shouldAlertVpnDrop(vpnPendingTicks, VPN_ALERT_TICKS, repo.settings.vpnDropAlertSent)) {
            // The flag is set before sending, so following ticks over the threshold do not repeat
            // the SMS.
            repo.settings.vpnDropAlertSent = true
            alertVpnDrop()
        }

        // The controller is fetched after the expiries above were written, so a grace or forced
        // lock that just ended no longer counts.
        val controller = repo.controller()
        // shouldLock is true during a forced lock; otherwise only inside a blocked window with no
        // running grace period.
        if (controller.shouldLock(now)) {
            if (canDrawOverlays()) {
                // Overlay permission is present again, so the one-time SMS about its loss is
                // re-armed.
                repo.settings.overlayAlertSent = false
                // Called on every locked tick; show returns at once when the overlay is already
                // attached or the emergency window is running.
                LockOverlay.show(this)
            } else {
                fallbackLock()
            }
        } else {
            LockOverlay.hide(this)
        }
    }

    private fun canDrawOverlays(): Boolean =
        Settings.canDrawOverlays(this)

    private fun fallbackLock() {
        val dpm = getSystemService(DevicePolicyManager::class.java)
        // lockNow throws without active device admin and that failure is ignored; since
        // fallbackLock runs on each locked tick, the screen is re-locked every TICK_MS.
        runCatching { dpm.lockNow() } // final fallback when device admin is active
        // Alert the parent once per loss of the overlay permission.
        if (!repo.settings.overlayAlertSent) {
            // The flag is set before the phone lookup, so when no parent number is stored the
            // alert still counts as sent and is not retried.
            repo.settings.overlayAlertSent = true
            val parent = repo.settings.parentPhone ?: return
            runCatching {
                // A send failure is swallowed while the flag stays set, so no retry happens until
                // overlay permission returns and re-arms it.
                getSystemService(SmsManager::class.java).sendTextMessage(
                    parent, null,
                    "LMP: permission d'affichage retirée sur le téléphone enfant.",
                    null, null
                )
            }
        }
    }

    private fun alertVpnDrop() {
        // Without a stored parent number nothing is sent, though evaluate has already marked the
        // alert as sent.
        val parent = repo.settings.parentPhone ?: return
        runCatching {
            getSystemService(SmsManager::class.java).sendTextMessage(
                parent, null,
                "LMP: le blocage internet ne s'est pas rétabli, active le VPN permanent.",
                null, null
            )
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // IMPORTANCE_MIN keeps the required foreground notification as quiet as the system allows;
        // creating a channel with an existing id on each start does not duplicate it.
        val channel = NotificationChannel(
            CHANNEL_ID, "Système", NotificationManager.IMPORTANCE_MIN
        )
        nm.createNotificationChannel(channel)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Services système")
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "lmp_service"
        private const val NOTIF_ID = 1
        private const val TICK_MS = 1500L
        private const val VPN_ALERT_TICKS = 8 // ~12s before alerting the parent
        fun start(context: Context) {
            context.startForegroundService(Intent(context, LockForegroundService::class.java))
        }
    }
}
