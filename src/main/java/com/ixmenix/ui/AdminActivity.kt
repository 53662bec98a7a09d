/*
 * Password-gated parental admin screen for a phone lock. The activity first shows a gate layout
 * and swaps in the settings layout only once PasswordHasher.verify accepts the typed password.
 * Settings handlers write into the shared LockRepository settings. Weekly blocking windows live in
 * an in-memory list that mirrors the repository, and each add or remove goes through persist.
 * Network blocking asks for VPN consent before starting the VPN service, and export/import move
 * windows, grace minutes and allowed apps as JSON through the system document pickers. Because
 * both layouts share one activity, renderNetworkState, renderDays and readConfig skip views that
 * are absent.
 */
package com.ixmenix.ui

import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.ixmenix.R
import com.ixmenix.data.LockRepository
import com.ixmenix.data.NetworkBlockStatus
import com.ixmenix.data.NetworkBlockStatusResolver
import com.ixmenix.data.ScheduleConfig
import com.ixmenix.data.ScheduleConfigCodec
import com.ixmenix.schedule.BlockingWindow
import com.ixmenix.scheduling.AlarmScheduler
import com.ixmenix.security.PasswordHasher
import com.ixmenix.service.LockForegroundService
import com.ixmenix.service.NetworkBlockVpnService
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime

/** Écran parental : planning hebdo, identifiants, blocage internet, export/import de configuration. */
class AdminActivity : AppCompatActivity() {

    private lateinit var repo: LockRepository
    /**
     * Working copy of the schedule. showSettings reloads it from the repository, and addWindow and
     * removeWindow edit it before persist writes the whole list back.
     */
    private val windows = mutableListOf<BlockingWindow>()
    /**
     * Main-looper handler, used only for the delayed status refresh after enabling the VPN.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Launcher for the system VPN consent screen. On refusal the stored flag is unchanged, so
     * renderNetworkState puts the switch back to the stored value.
     */
    private val vpnConsent =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) enableNetworkBlock()
            else {
                Toast.makeText(this, "Blocage internet non autorisé", Toast.LENGTH_SHORT).show()
                renderNetworkState()
            }
        }

    /**
     * The launch argument is the suggested file name. A null uri means the picker was cancelled,
     * so nothing is written.
     */
    private val exportConfig =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            uri?.let { writeConfig(it) }
        }

    /**
     * Files are filtered by MIME type, and a cancelled picker yields null, which is ignored.
     */
    private val importConfig =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { readConfig(it) }
        }

    /**
     * French row titles used by renderDays.
     */
    private val dayLabels = mapOf(
        DayOfWeek.MONDAY to "Lundi",
        DayOfWeek.TUESDAY to "Mardi",
        DayOfWeek.WEDNESDAY to "Mercredi",
        DayOfWeek.THURSDAY to "Jeudi",
        DayOfWeek.FRIDAY to "Vendredi",
        DayOfWeek.SATURDAY to "Samedi",
        DayOfWeek.SUNDAY to "Dimanche",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo = LockRepository.get(this)
        // Every creation, including a recreation, starts at the password gate, since no unlocked
        // state is kept across recreations.
        showGate()
    }

    private fun showGate() {
        setContentView(R.layout.activity_admin_gate)
        findViewById<MaterialButton>(R.id.btn_gate_enter).setOnClickListener {
            val pw = findViewById<TextInputEditText>(R.id.input_gate_password).text?.toString().orEmpty()
            val hash = repo.settings.passwordHash
            // A null hash means no password has been stored, so no input can pass the gate.
            if (hash != null && PasswordHasher.verify(pw, hash)) showSettings()
            else Toast.makeText(this, "Mot de passe incorrect", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSettings() {
        setContentView(R.layout.activity_admin)
        // Clearing before reloading means reopening settings never duplicates windows from an
        // earlier pass.
        windows.clear()
        windows.addAll(repo.windows())
        renderDays()

        findViewById<TextInputEditText>(R.id.input_admin_parent)
            .setText(repo.settings.parentPhone.orEmpty())
        findViewById<TextInputEditText>(R.id.input_admin_sms)
            .setText(repo.settings.smsSecret.orEmpty())
        findViewById<MaterialButton>(R.id.btn_save_identifiers).setOnClickListener { saveIdentifiers() }

        // Durée de déverrouillage
        findViewById<TextInputEditText>(R.id.input_unlock_grace)
            .setText(repo.settings.unlockGraceMinutes.toString())
        findViewById<MaterialButton>(R.id.btn_save_grace).setOnClickListener { saveGrace() }

        findViewById<MaterialButton>(R.id.btn_lock_now).setOnClickListener { lockNow() }

        // Applications autorisées
        findViewById<MaterialButton>(R.id.btn_allowed_apps).setOnClickListener {
            startActivity(Intent(this, AllowedAppsActivity::class.java))
        }

        // Réexécuter l'assistant de première configuration (vérification des permissions)
        findViewById<MaterialButton>(R.id.btn_check_permissions).setOnClickListener {
            startActivity(
                Intent(this, SetupWizardActivity::class.java)
                    .putExtra("force_checklist", true)
            )
        }

        // Config parentale partageable (export/import JSON)
        findViewById<MaterialButton>(R.id.btn_export_config).setOnClickListener {
            exportConfig.launch("ixmenix-config.json")
        }
        findViewById<MaterialButton>(R.id.btn_import_config).setOnClickListener {
            importConfig.launch(arrayOf("application/json"))
        }

        // Blocage internet (VPN local)
        renderNetworkState()
        // This is a click listener, not a checked-change listener, so the isChecked writes in
        // renderNetworkState never re-enter it. After the click, isChecked holds the state the
        // user asked for.
        findViewById<MaterialSwitch>(R.id.switch_block_network).setOnClickListener {
            val wantOn = findViewById<MaterialSwitch>(R.id.switch_block_network).isChecked
            if (wantOn) {
                // VpnService.prepare returns null when the app already holds VPN consent, and then
                // the block starts at once.
                val consent: Intent? = VpnService.prepare(this)
                if (consent != null) vpnConsent.launch(consent) else enableNetworkBlock()
            } else {
                repo.settings.networkBlocked = false
                NetworkBlockVpnService.stop(this)
                renderNetworkState()
                Toast.makeText(
                    this,
                    "Internet rétabli. S'il reste coupé, désactive « Bloquer les connexions sans VPN » dans les réglages VPN.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        findViewById<MaterialButton>(R.id.btn_vpn_alwayson).setOnClickListener {
            // Ouvre les réglages VPN du système, sinon la fiche de l'application.
            val opened = runCatching {
                startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
            }.isSuccess
            if (!opened) {
                runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }
            }
        }

        // Masquage de l'icône du lanceur
        renderIconState()
        findViewById<MaterialButton>(R.id.btn_toggle_icon).setOnClickListener {
            // The toggle reads the live component state each time rather than a cached flag.
            if (iconHidden()) LauncherIcon.show(this) else LauncherIcon.hide(this)
            renderIconState()
            Toast.makeText(this, "Fait", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The request is stored first, then the VPN and lock foreground services are started. The
     * first render can show PENDING because the VPN may not be up yet.
     */
    private fun enableNetworkBlock() {
        repo.settings.networkBlocked = true
        NetworkBlockVpnService.start(this)
        LockForegroundService.start(this)
        // The status is drawn now and again 2000 ms later. The delayed call is wrapped in
        // runCatching, so any failure there is swallowed.
        renderNetworkState()
        // Réaffiche l'état une fois le VPN lancé.
        uiHandler.postDelayed({ runCatching { renderNetworkState() } }, 2000)
        Toast.makeText(this, "Internet bloqué", Toast.LENGTH_SHORT).show()
    }

    private fun writeConfig(uri: Uri) {
        // Export reads from the repository, not the in-memory list, so it holds only persisted
        // windows.
        val cfg = ScheduleConfig(repo.windows(), repo.settings.unlockGraceMinutes, repo.settings.allowedApps)
        runCatching {
            // A null output stream skips the write but still reports success.
            contentResolver.openOutputStream(uri)?.use { out ->
                out.write(ScheduleConfigCodec.toJson(cfg).toByteArray(Charsets.UTF_8))
            }
        }.onSuccess { Toast.makeText(this, "Configuration exportée", Toast.LENGTH_SHORT).show() }
            .onFailure { Toast.makeText(this, "Échec de l'export", Toast.LENGTH_LONG).show() }
    }

    private fun readConfig(uri: Uri) {
        // Any exception from reading the stream or from fromJson returns before anything is
        // replaced, so a bad file leaves the current configuration in place.
        val config = runCatching {
            val json = contentResolver.openInputStream(uri)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: error("fichier illisible")
            ScheduleConfigCodec.fromJson(json)
        }.getOrElse {
            Toast.makeText(this, "Fichier de config invalide", Toast.LENGTH_LONG).show()
            return
        }
        // Remplace la configuration puis replanifie. After a recreation the gate is shown, so only
        // the views that exist are refreshed; showSettings reloads the rest once the gate is passed.
        repo.replaceWindows(config.windows)
        repo.settings.unlockGraceMinutes = config.unlockGraceMinutes
        repo.settings.allowedApps = config.allowedApps
        // Alarms are rescheduled after the new windows are stored, so they are computed from the
        // imported schedule.
        AlarmScheduler.schedule(this)
        LockForegroundService.start(this)
        windows.clear()
        windows.addAll(config.windows)
        renderDays()
        // The ?. call skips the grace field when the gate layout is showing.
        findViewById<TextInputEditText>(R.id.input_unlock_grace)
            ?.setText(config.unlockGraceMinutes.toString())
        Toast.makeText(this, "Configuration importée", Toast.LENGTH_SHORT).show()
    }

    private fun saveGrace() {
        // Empty or non-numeric text gives null. For example "0" and "-5" fail the minimum check,
        // while "15" is stored.
        val mins = findViewById<TextInputEditText>(R.id.input_unlock_grace).text?.toString()?.toIntOrNull()
        if (mins == null || mins < 1) {
            Toast.makeText(this, "Durée invalide (minutes, minimum 1)", Toast.LENGTH_LONG).show()
            return
        }
        repo.settings.unlockGraceMinutes = mins
        Toast.makeText(this, "Durée enregistrée", Toast.LENGTH_SHORT).show()
    }

    private fun lockNow() {
        val now = LocalDateTime.now()
        // Any active unlock is cancelled, and the lock is forced until the controller's window
        // end. If it returns null, the lock lasts 24 hours, e.g. 20:00 today until 20:00 tomorrow.
        repo.settings.unlockedUntil = null
        repo.settings.forceLockUntil = repo.controller().currentOrNextWindowEnd(now) ?: now.plusHours(24)
        LockForegroundService.start(this)
        Toast.makeText(this, "Téléphone verrouillé", Toast.LENGTH_SHORT).show()
    }

    private fun renderNetworkState() {
        val desired = repo.settings.networkBlocked
        // The gate layout has no switch: a consent answered after a recreation leaves it there.
        val switch = findViewById<MaterialSwitch>(R.id.switch_block_network) ?: return
        switch.isChecked = desired
        val status = findViewById<TextView>(R.id.text_network_state)
        // The status combines the stored request with the service's live state. A requested block
        // whose VPN isn't running therefore shows the PENDING warning.
        status.text = when (NetworkBlockStatusResolver.of(desired, NetworkBlockVpnService.isActive())) {
            NetworkBlockStatus.DISABLED -> "Statut : internet autorisé"
            NetworkBlockStatus.ACTIVE -> "Statut : internet bloqué (VPN actif)"
            // Blocage demandé mais le VPN ne tourne pas.
            NetworkBlockStatus.PENDING ->
                "⚠️ Blocage demandé mais VPN inactif — active le VPN permanent"
        }
    }

    private fun renderDays() {
        // The early return on the gate layout lets readConfig call this after a recreation.
        val container = findViewById<LinearLayout>(R.id.day_container) ?: return
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)

        // DayOfWeek.values() runs Monday to Sunday, so rows keep that order whatever order the
        // windows are in.
        for (day in DayOfWeek.values()) {
            val row = inflater.inflate(R.layout.item_day_schedule, container, false)
            row.findViewById<TextView>(R.id.day_name).text = dayLabels[day]
            // Sorting by start only affects display. A window that ends before it starts, e.g.
            // 21:00 → 07:00, is shown unchanged in its own day's row.
            val dayWindows = windows.filter { it.day == day }.sortedBy { it.start }
            // Frise visuelle des plages de la journée.
            row.findViewById<DayTimelineView>(R.id.timeline).setWindows(dayWindows)
            val chips = row.findViewById<ChipGroup>(R.id.chip_group)
            chips.removeAllViews()

            if (dayWindows.isEmpty()) {
                val empty = TextView(this).apply {
                    text = "Aucune plage"
                    setTextColor(getColor(R.color.lmp_text_muted))
                    textSize = 12f
                }
                chips.addView(empty)
            }
            for (w in dayWindows) {
                val chip = Chip(this).apply {
                    text = "${w.start.fmt()} → ${w.end.fmt()}"
                    isCloseIconVisible = true
                    // The chip passes its own window to removeWindow, and List.remove drops a
                    // single matching entry, so duplicates go one per tap.
                    setOnCloseIconClickListener { removeWindow(w) }
                }
                chips.addView(chip)
            }
            row.findViewById<MaterialButton>(R.id.btn_add_window).setOnClickListener { addWindow(day) }
            container.addView(row)
        }
    }

    private fun addWindow(day: DayOfWeek) {
        pickTime("Heure de début") { start ->
            pickTime("Heure de fin") { end ->
                if (start == end) {
                    Toast.makeText(this, "Début et fin identiques", Toast.LENGTH_SHORT).show()
                } else {
                    windows.add(BlockingWindow(day, start, end))
                    persist()
                }
            }
        }
    }

    private fun removeWindow(w: BlockingWindow) {
        windows.remove(w)
        persist()
    }

    private fun pickTime(title: String, onPicked: (LocalTime) -> Unit) {
        // The picker opens at 21:00 in 24-hour mode. The end picker only opens after a start is
        // chosen, and cancelling either one adds nothing.
        val dialog = TimePickerDialog(this, { _, h, m -> onPicked(LocalTime.of(h, m)) }, 21, 0, true)
        dialog.setTitle(title)
        dialog.show()
    }

    /**
     * Enregistre le planning, relance le service de garde, replanifie les alarmes
     * et réaffiche les journées.
     */
    private fun persist() {
        // toList hands the repository a snapshot, so later edits to windows don't change what was
        // stored.
        repo.replaceWindows(windows.toList())
        LockForegroundService.start(this)
        AlarmScheduler.schedule(this)
        renderDays()
    }

    /**
     * Both fields are zero-padded, e.g. 7:05 becomes "07:05".
     */
    private fun LocalTime.fmt(): String = "%02d:%02d".format(hour, minute)

    private fun saveIdentifiers() {
        val parent = findViewById<TextInputEditText>(R.id.input_admin_parent).text?.toString().orEmpty()
        val sms = findViewById<TextInputEditText>(R.id.input_admin_sms).text?.toString().orEmpty()
        val newPw = findViewById<TextInputEditText>(R.id.input_admin_password).text?.toString().orEmpty()

        // Only the SMS keyword is required, and a blank phone number is stored as null.
        if (sms.isBlank()) {
            Toast.makeText(this, "Le mot-clé SMS ne peut pas être vide", Toast.LENGTH_LONG).show()
            return
        }
        repo.settings.parentPhone = parent.ifBlank { null }
        repo.settings.smsSecret = sms
        // A blank password field keeps the existing hash. The field is emptied afterwards either
        // way.
        if (newPw.isNotBlank()) repo.settings.passwordHash = PasswordHasher.hash(newPw)
        findViewById<TextInputEditText>(R.id.input_admin_password).setText("")
        Toast.makeText(this, "Identifiants enregistrés", Toast.LENGTH_SHORT).show()
    }

    private fun renderIconState() {
        val hidden = iconHidden()
        findViewById<TextView>(R.id.text_icon_state).text =
            if (hidden) "Statut : masquée du tiroir d'applications"
            else "Statut : visible dans le tiroir d'applications"
        findViewById<MaterialButton>(R.id.btn_toggle_icon).text =
            if (hidden) "Afficher l'icône" else "Masquer l'icône"
    }

    private fun iconHidden(): Boolean {
        // The launcher entry is the component named after the package plus ".Launcher". Only the
        // explicit DISABLED state counts as hidden, so the default state reads as visible.
        val alias = ComponentName(this, "$packageName.Launcher")
        return packageManager.getComponentEnabledSetting(alias) ==
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }
}
