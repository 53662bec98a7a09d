package com.ixmenix.ui

import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ixmenix.R
import com.ixmenix.admin.LockAdminReceiver
import com.ixmenix.data.LockRepository
import com.ixmenix.scheduling.AlarmScheduler
import com.ixmenix.scheduling.HeartbeatWorker
import com.ixmenix.security.PasswordHasher
import com.ixmenix.service.LockForegroundService

/**
 * First-run setup behind the launcher entry: the parent's identifiers and the checklist of the
 * permissions the lock needs. Once setup is complete the launcher entry opens AdminActivity; with
 * "force_checklist" only the checklist shows.
 */
class SetupWizardActivity : AppCompatActivity() {

    private lateinit var repo: LockRepository
    private var checklistOnly = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo = LockRepository.get(this)
        checklistOnly = intent.getBooleanExtra("force_checklist", false)
        if (repo.settings.setupComplete && !checklistOnly) {
            startActivity(Intent(this, AdminActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_setup)
        if (checklistOnly) findViewById<View>(R.id.card_identity).visibility = View.GONE

        onClick(R.id.btn_admin) {
            startActivity(
                Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, LockAdminReceiver.componentName(this))
                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description))
            )
        }
        onClick(R.id.btn_overlay) { openSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) }
        onClick(R.id.btn_battery) { openSettings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) }
        onClick(R.id.btn_exact_alarm) { openSettings(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM) }
        // Background start is allowed from the app's details screen.
        onClick(R.id.btn_autostart) { openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) }
        onClick(R.id.btn_finish) { if (checklistOnly) finish() else finishSetup() }
    }

    override fun onResume() {
        super.onResume()
        // Permissions are granted on system screens, so the checklist is read again on return.
        if (!isFinishing) renderChecklist()
    }

    private fun renderChecklist() {
        val dpm = getSystemService(DevicePolicyManager::class.java)
        status(R.id.status_admin, "Administrateur de l'appareil", dpm.isAdminActive(LockAdminReceiver.componentName(this)))
        status(R.id.status_overlay, "Affichage par-dessus les applis", Settings.canDrawOverlays(this))
        status(
            R.id.status_battery, "Sans optimisation de la batterie",
            getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        )
        // Exact alarms need no permission below Android 12.
        val exactAlarms = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        status(R.id.status_exact_alarm, "Alarmes exactes", exactAlarms)
    }

    private fun status(id: Int, label: String, granted: Boolean) {
        findViewById<TextView>(id).text = if (granted) "✅ $label : accordé" else "❌ $label : à autoriser"
    }

    private fun finishSetup() {
        val parent = text(R.id.input_parent)
        val sms = text(R.id.input_sms_secret)
        val password = text(R.id.input_password)
        if (password.isBlank()) {
            Toast.makeText(this, "Le mot de passe ne peut pas être vide", Toast.LENGTH_LONG).show()
            return
        }
        if (sms.isBlank()) {
            Toast.makeText(this, "Le mot-clé SMS ne peut pas être vide", Toast.LENGTH_LONG).show()
            return
        }
        repo.settings.parentPhone = parent.ifBlank { null }
        repo.settings.smsSecret = sms
        repo.settings.passwordHash = PasswordHasher.hash(password)
        repo.settings.setupComplete = true
        AlarmScheduler.schedule(this)
        LockForegroundService.start(this)
        HeartbeatWorker.enqueue(this)
        startActivity(Intent(this, AdminActivity::class.java))
        finish()
    }

    private fun text(id: Int) = findViewById<TextInputEditText>(id).text?.toString().orEmpty()

    private fun onClick(id: Int, action: () -> Unit) =
        findViewById<MaterialButton>(id).setOnClickListener { action() }

    // A device may lack one of these screens; the button then does nothing.
    private fun openSettings(action: String) {
        runCatching { startActivity(Intent(action, Uri.parse("package:$packageName"))) }
    }
}
