// Stand-in for the system's part of a VPN (VpnService.Builder), which the Robolectric host cannot
// provide: it keeps the addresses and routes asked for and establishes a tunnel whose descriptor
// leads to a plain file. Registered as a shadow by the test harness (robolectric.properties).
package com.ixmenix.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class VpnBuilderStandIn {
    @RealObject private lateinit var builder: VpnService.Builder
    private val routes = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        establishedRoutes = routes.toList()
        val tunnel = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The routes of the last tunnel established. */
        @JvmStatic var establishedRoutes: List<String> = emptyList()
    }
}
