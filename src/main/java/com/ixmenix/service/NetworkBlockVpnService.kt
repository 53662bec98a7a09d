package com.ixmenix.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.ixmenix.data.LockRepository

/**
 * Internet block: a local VPN that takes every IPv4 and IPv6 route and forwards nothing, so while
 * its tunnel is established no app reaches the network.
 */
class NetworkBlockVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request, or a restart by the system once blocking is no longer wished, closes
        // the tunnel.
        if (intent?.action == ACTION_STOP || !LockRepository.get(this).settings.networkBlocked) {
            close()
            stopSelf()
            return START_NOT_STICKY
        }
        if (tunnel == null) {
            // establish returns null when the user's VPN consent has been withdrawn.
            tunnel = Builder()
                .setSession("LMP")
                .addAddress("10.111.0.1", 32)
                .addAddress("fd00:1::1", 128)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .establish()
            active = tunnel != null
        }
        return START_STICKY
    }

    /** The system revokes the VPN when another one takes over or the user disconnects it. */
    override fun onRevoke() {
        close()
        super.onRevoke()
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    private fun close() {
        runCatching { tunnel?.close() }
        tunnel = null
        active = false
    }

    companion object {
        private const val ACTION_STOP = "com.ixmenix.action.STOP_NETWORK_BLOCK"

        @Volatile private var active = false

        /** True only while the blocking tunnel is established. */
        fun isActive(): Boolean = active

        fun start(context: Context) {
            context.startService(Intent(context, NetworkBlockVpnService::class.java))
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, NetworkBlockVpnService::class.java).setAction(ACTION_STOP)
            )
        }
    }
}
