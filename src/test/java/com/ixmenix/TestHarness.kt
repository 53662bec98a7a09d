package com.ixmenix

import com.ixmenix.data.LockRepository
import com.ixmenix.data.ScheduleDatabase
import com.ixmenix.service.LockOverlay
import com.ixmenix.service.NetworkBlockVpnService
import com.ixmenix.stubs.AndroidKeyStoreStandIn
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Runs before Robolectric creates LockApplication for each test: installs the keystore stand-in
 * and clears the app's process-wide singletons, which Robolectric keeps from one test to the next.
 */
class TestHarness : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreStandIn.install()
        clear(LockRepository::class.java, "instance", null)
        clear(ScheduleDatabase::class.java, "instance", null)
        clear(LockOverlay::class.java, "view", null)
        clear(NetworkBlockVpnService::class.java, "active", false)
    }

    private fun clear(owner: Class<*>, field: String, value: Any?) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
}
