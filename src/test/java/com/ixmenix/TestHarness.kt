package com.ixmenix

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.ixmenix.data.LockRepository
import com.ixmenix.data.ScheduleDatabase
import com.ixmenix.schedule.BlockingWindow
import com.ixmenix.security.PasswordHasher
import com.ixmenix.service.LockOverlay
import com.ixmenix.service.NetworkBlockVpnService
import com.ixmenix.stubs.AndroidKeyStoreStandIn
import com.ixmenix.ui.AdminActivity
import java.time.LocalDate
import java.time.LocalTime
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric as the app's host, made to create the manifest's content providers (WorkManager's
 * initializer among them) before LockApplication.onCreate, as Android does.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // setInstallContentProviders is reached by reflection on the Android test environment. The
        // cast fails for any other sandbox.
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        // It must be set before super.beforeTest, which sets up the application.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/**
 * Runs before Robolectric creates LockApplication for each test: installs the keystore stand-in
 * and clears the app's process-wide singletons, which Robolectric keeps from one test to the next.
 */
class TestHarness : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreStandIn.install()
        forgetSingletons()
        // The overlay view, the emergency deadline and the VPN flag are static, so one test's
        // state would otherwise leak into the next.
        clear(LockOverlay::class.java, "view", null)
        clear(LockOverlay::class.java, "emergencyUntil", 0L)
        clear(NetworkBlockVpnService::class.java, "active", false)
        // A new process has no WorkManager yet: the manifest's initializer makes this app's one.
        clear(AppInitializer::class.java, "sInstance", null)
        // Both WorkManager statics are cleared, so the next getInstance builds a new one.
        clear(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        clear(WorkManagerImpl::class.java, "sDefaultInstance", null)
    }

    companion object {
        /** Drops the repository and database instances, so the next use reads the files again. */
        fun forgetSingletons() {
            clear(LockRepository::class.java, "instance", null)
            clear(ScheduleDatabase::class.java, "instance", null)
        }

        /**
         * Static fields only, since the receiver passed to set is null. A renamed field throws
         * NoSuchFieldException.
         */
        private fun clear(owner: Class<*>, field: String, value: Any?) =
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()
/**
 * Resolved on each access, so the repository is rebuilt after forgetSingletons().
 */
val repo: LockRepository get() = LockRepository.get(app)
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** A whole day from today's midnight: blocked now, and the next boundary is tomorrow's midnight. */
fun blockToday() =
    repo.replaceWindows(listOf(BlockingWindow(LocalDate.now().dayOfWeek, LocalTime.MIDNIGHT, LocalTime.MIDNIGHT)))

/** Opens AdminActivity with the parent's password "secret" and types [password] at its gate. */
fun openAdmin(password: String = "secret"): AdminActivity = adminScreen(password).get()

/** The same, as its controller, for a test that recreates the activity. */
fun adminScreen(password: String = "secret"): ActivityController<AdminActivity> {
    // The stored password is always "secret". The typed one may differ, so a test can check a
    // wrong password at the gate.
    repo.settings.passwordHash = PasswordHasher.hash("secret")
    return Robolectric.buildActivity(AdminActivity::class.java).setup().apply {
        get().findViewById<EditText>(R.id.input_gate_password).setText(password)
        get().findViewById<View>(R.id.btn_gate_enter).performClick()
    }
}
