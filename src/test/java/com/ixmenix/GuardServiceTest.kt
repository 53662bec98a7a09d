/*
 * Drives the guard service under Robolectric. Each test first seeds the repository with windows, a
 * password, a grace, a forced-lock time, a parent phone or the network flag. It then creates the
 * service with guard(), which idles the main looper once to run the first tick, and advances the
 * looper 1.5 s with tick() for each later tick. The overlay's state comes from
 * LockOverlay.isShowing(), and its buttons from the one view the shadowed window manager holds.
 * The network test goes through AdminActivity's switch, the consent result, and the
 * NetworkBlockVpnService starts captured by the shadowed application. State shared between tests
 * lives in repo and in the static fields that TestHarness resets before each test.
 */
package com.ixmenix

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.ixmenix.admin.LockAdminReceiver
import com.ixmenix.security.PasswordHasher
import com.ixmenix.service.LockForegroundService
import com.ixmenix.service.LockOverlay
import com.ixmenix.service.NetworkBlockVpnService
import com.ixmenix.stubs.VpnBuilderStandIn
import java.time.Duration
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The guard loop (a tick every 1.5 s), its lock overlay, and the internet block. */
@RunWith(AppTestRunner::class)
class GuardServiceTest {
    /**
     * A getter, so each access reads the shadow of the current SmsManager;
     * lastSentTextMessageParams is null until a text is sent or after it is cleared.
     */
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))

    /** Creates the guard service and runs its first tick. */
    private fun guard(): LockForegroundService =
        Robolectric.buildService(LockForegroundService::class.java).create().get().also { idle() }

    /**
     * Moves the main looper's clock forward 1500 ms and runs whatever falls due in that span; the
     * tests treat this as one more guard tick.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

    /**
     * single() fails unless exactly one view is attached to the window manager, so this also
     * checks that the overlay was not added twice.
     */
    private fun LockForegroundService.overlay(): ViewGroup =
        Shadow.extract<ShadowWindowManagerImpl>(getSystemService(Context.WINDOW_SERVICE)).views.single() as ViewGroup

    /**
     * blockToday makes the present moment blocked, so the first tick shows the overlay; emptying
     * the windows makes the next tick drop it, which shows that each tick reads the schedule
     * again.
     */
    @Test fun overlayShowsInsideAWindowAndGoesOutside() {
        ShadowSettings.setCanDrawOverlays(true)
        blockToday()
        val service = guard()
        assertTrue(LockOverlay.isShowing())
        // Checks that the overlay is really attached as a window view, and not only flagged as
        // showing.
        service.overlay()
        repo.replaceWindows(emptyList())
        tick()
        assertFalse(LockOverlay.isShowing())
    }

    /**
     * The password typed on the overlay is checked against the stored hash; a match sets
     * unlockedUntil to now plus unlockGraceMinutes, and ticks leave the phone open until then.
     */
    @Test fun overlayPasswordOpensThePhoneForTheGrace() {
        ShadowSettings.setCanDrawOverlays(true)
        repo.settings.passwordHash = PasswordHasher.hash("secret")
        repo.settings.unlockGraceMinutes = 20
        blockToday()
        val overlay = guard().overlay()
        val field = overlay.children.filterIsInstance<EditText>().single()
        val unlock = overlay.children.filterIsInstance<Button>().first { it.text == "Déverrouiller" }
        field.setText("nope")
        unlock.performClick()
        // A wrong password only raises a toast and leaves the overlay in place.
        assertEquals("Mot de passe incorrect", ShadowToast.getTextOfLatestToast())
        assertTrue(LockOverlay.isShowing())

        field.setText("secret")
        unlock.performClick()
        assertFalse(LockOverlay.isShowing())
        val until = repo.settings.unlockedUntil!!
        // Expected about now + 20 min; the 5 s tolerance absorbs the time between the click and
        // this check.
        assertTrue(Duration.between(LocalDateTime.now().plusMinutes(20), until).abs().seconds < 5)
        // Today is still inside a blocking window, yet the tick keeps the overlay away while the
        // grace lasts.
        tick()
        assertFalse(LockOverlay.isShowing())

        // Once the grace has run out, the next tick locks again.
        repo.settings.unlockedUntil = LocalDateTime.now().minusSeconds(1)
        tick()
        assertTrue(LockOverlay.isShowing())
        // The tick that relocks also clears the expired grace.
        assertNull(repo.settings.unlockedUntil)
    }

    /**
     * The emergency button starts the emergency dialer, and the next tick leaves the overlay down;
     * after two more minutes on the looper's clock it is back, so the lift is time-limited.
     */
    @Test fun emergencyCallLiftsTheOverlayForTheCallOnly() {
        ShadowSettings.setCanDrawOverlays(true)
        blockToday()
        val call = guard().overlay().children.filterIsInstance<Button>().first { it.text == "Appel d'urgence" }
        call.performClick()
        assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(app).nextStartedActivity.action)
        tick()
        assertFalse(LockOverlay.isShowing())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(LockOverlay.isShowing())
    }

    /**
     * The repository has no windows here, so only forceLockUntil can make the guard lock; once
     * that time has passed, a tick removes the overlay and clears the field.
     */
    @Test fun forcedLockHoldsOutsideWindowsUntilItsTime() {
        ShadowSettings.setCanDrawOverlays(true)
        repo.settings.forceLockUntil = LocalDateTime.now().plusHours(1)
        guard()
        assertTrue(LockOverlay.isShowing())
        repo.settings.forceLockUntil = LocalDateTime.now().minusSeconds(1)
        tick()
        assertFalse(LockOverlay.isShowing())
        assertNull(repo.settings.forceLockUntil)
    }

    /**
     * Without the overlay permission the guard falls back to the device admin, and the keyguard
     * reports the device as locked. One text goes to parentPhone; clearing it and ticking again
     * shows that no second text is sent while the situation lasts.
     */
    @Test fun withoutOverlayPermissionTheAdminLocksAndTheParentIsTextedOnce() {
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(LockAdminReceiver.componentName(app))
        repo.settings.parentPhone = "0611223344"
        blockToday()
        guard()
        assertTrue(app.getSystemService(KeyguardManager::class.java).isDeviceLocked)
        assertFalse(LockOverlay.isShowing())
        assertEquals("0611223344", sms.lastSentTextMessageParams.destinationAddress)
        sms.clearLastSentTextMessageParams()
        tick()
        assertNull(sms.lastSentTextMessageParams)
    }

    /**
     * The switch asks the system for VPN consent; after a RESULT_OK the app records networkBlocked
     * and starts NetworkBlockVpnService, which here is built from the exact intent the app sent.
     */
    @Test fun networkSwitchStartsAndStopsTheBlockingVpn() {
        val admin = openAdmin()
        val switch = admin.findViewById<View>(R.id.switch_block_network)
        switch.performClick()
        // The system's consent screen answers yes.
        val consent = shadowOf(admin).nextStartedActivityForResult
        shadowOf(admin).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(repo.settings.networkBlocked)
        val vpn = Robolectric.buildService(NetworkBlockVpnService::class.java, startedVpn()).create().startCommand(0, 1)
        assertTrue(NetworkBlockVpnService.isActive())
        assertEquals(listOf("0.0.0.0/0", "::/0"), VpnBuilderStandIn.establishedRoutes)
        // Two seconds on the looper's clock give the admin screen time to refresh its status line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val status = admin.findViewById<TextView>(R.id.text_network_state)
        assertEquals("Statut : internet bloqué (VPN actif)", status.text.toString())

        switch.performClick()
        assertFalse(repo.settings.networkBlocked)
        // The stop request goes to the same service instance, with a new start id.
        vpn.withIntent(startedVpn()).startCommand(0, 2)
        assertFalse(NetworkBlockVpnService.isActive())
        assertEquals("Statut : internet autorisé", status.text.toString())

        // Blocking wished again, then revoked by the system.
        repo.settings.networkBlocked = true
        NetworkBlockVpnService.start(app)
        vpn.withIntent(startedVpn()).startCommand(0, 3)
        assertTrue(NetworkBlockVpnService.isActive())
        // A revocation by the system alone marks the service inactive.
        vpn.get().onRevoke()
        assertFalse(NetworkBlockVpnService.isActive())
    }

    /** The next NetworkBlockVpnService start the app asked for. */
    private fun startedVpn(): Intent {
        var intent: Intent
        // Discards started services of other classes, such as the guard, until the next VPN start;
        // if the queue holds none, the test fails instead of returning.
        do intent = shadowOf(app).nextStartedService while (intent.component!!.className != NetworkBlockVpnService::class.java.name)
        return intent
    }

    /**
     * The flag is set but the VPN service is never created, so every tick finds it inactive and
     * asks for a start again.
     */
    @Test fun wishedButInactiveVpnIsRestartedEachTickAndAlertsOnceAfterEight() {
        repo.settings.networkBlocked = true
        repo.settings.parentPhone = "0611223344"
        guard()
        // guard() already ran tick 1. Each pass checks the start from the current tick, then
        // ticks, so the loop covers ticks 1 to 7 without a text and leaves tick 8 as the last one
        // run.
        for (i in 1..7) {
            assertEquals(NetworkBlockVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            assertNull(sms.lastSentTextMessageParams)
            tick()
        }
        // The eighth inactive tick sends the single alert; tick 9 sends nothing but still restarts
        // the VPN.
        assertEquals("0611223344", sms.lastSentTextMessageParams.destinationAddress)
        sms.clearLastSentTextMessageParams()
        tick()
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(NetworkBlockVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
