/*
 * Keeps the parental-control secrets and settings in EncryptedSharedPreferences. Each property
 * reads its own key on every access, with a default, and writes with apply(), so later reads see
 * the change at once while the disk write runs in the background. Nothing is cached in fields.
 * forceLockUntil and unlockedUntil share one encoding: a LocalDateTime read as UTC and stored as
 * epoch milliseconds, where a missing key means no deadline.
 */
package com.ixmenix.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Stockage des secrets du contrôle parental et des réglages. Chiffré au repos
 * (AndroidX Security/EncryptedSharedPreferences, clé maître dans le Keystore).
 */
class SettingsStore(context: Context) {

    /**
     * The master key is an AES-256-GCM key held in the Android Keystore. Preference names are
     * encrypted deterministically with AES-256-SIV so lookups by name still work, and values are
     * encrypted with AES-256-GCM.
     */
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "lmp_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var passwordHash: String?
        get() = prefs.getString("password_hash", null)
        set(value) = prefs.edit().putString("password_hash", value).apply()

    var smsSecret: String?
        get() = prefs.getString("sms_secret", null)
        set(value) = prefs.edit().putString("sms_secret", value).apply()

    /**
     * An absent key yields the built-in code. The elvis repeats that default only because
     * getString is typed as nullable.
     */
    var dialerCode: String
        get() = prefs.getString("dialer_code", "*#*#1234#*#*") ?: "*#*#1234#*#*"
        set(value) = prefs.edit().putString("dialer_code", value).apply()

    var parentPhone: String?
        get() = prefs.getString("parent_phone", null)
        set(value) = prefs.edit().putString("parent_phone", value).apply()

    /**
     * Read at application start to decide whether to enqueue the heartbeat worker.
     */
    var setupComplete: Boolean
        get() = prefs.getBoolean("setup_complete", false)
        set(value) = prefs.edit().putBoolean("setup_complete", value).apply()

    /** A-t-on déjà envoyé l'alerte d'occultation ? */
    var overlayAlertSent: Boolean
        get() = prefs.getBoolean("overlay_alert_sent", false)
        set(value) = prefs.edit().putBoolean("overlay_alert_sent", value).apply()

    /** A-t-on déjà envoyé l'alerte « VPN tombé » alors qu'un blocage réseau est désiré ? */
    var vpnDropAlertSent: Boolean
        get() = prefs.getBoolean("vpn_drop_alert_sent", false)
        set(value) = prefs.edit().putBoolean("vpn_drop_alert_sent", value).apply()

    /** Un blocage Wi-Fi/4G (VPN) est-il désiré ? */
    var networkBlocked: Boolean
        get() = prefs.getBoolean("network_blocked", false)
        set(value) = prefs.edit().putBoolean("network_blocked", value).apply()

    /** Délai de grâce par défaut après déverrouillage, en minutes (15 par défaut). */
    var unlockGraceMinutes: Int
        get() = prefs.getInt("unlock_grace_minutes", 15)
        set(value) = prefs.edit().putInt("unlock_grace_minutes", value).apply()

    /** Liste blanche des applications autorisées (vide par défaut). */
    var allowedApps: Set<String>
        get() = prefs.getStringSet("allowed_apps", emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet("allowed_apps", value).apply()

    /** Verrouillage forcé jusqu'à cet horaire, même hors des plages planifiées. */
    var forceLockUntil: LocalDateTime?
        get() {
            // -1 marks the absent value, and any negative stored number also reads as null, so an
            // instant before 1970 cannot be kept.
            val ms = prefs.getLong("force_lock_until", -1L)
            // The setter stores whole seconds times 1000, so sub-second parts are lost. For
            // example, 12:00:30.750 is written as its epoch second times 1000 and read back as
            // 12:00:30.
            return if (ms < 0) null else LocalDateTime.ofEpochSecond(
                ms / 1000, 0, ZoneOffset.UTC
            )
        }
        set(value) {
            // Clearing removes the key, so the getter returns null rather than reading back a
            // stored value.
            if (value == null) prefs.edit().remove("force_lock_until").apply()
            else prefs.edit().putLong(
                "force_lock_until", value.toEpochSecond(ZoneOffset.UTC) * 1000
            ).apply()
        }

    var unlockedUntil: LocalDateTime?
        get() {
            // Same encoding as forceLockUntil. LockRepository passes both values into
            // LockController.
            val ms = prefs.getLong("unlocked_until", -1L)
            return if (ms < 0) null else LocalDateTime.ofEpochSecond(
                ms / 1000, 0, ZoneOffset.UTC
            )
        }
        set(value) {
            if (value == null) prefs.edit().remove("unlocked_until").apply()
            else prefs.edit().putLong(
                "unlocked_until", value.toEpochSecond(ZoneOffset.UTC) * 1000
            ).apply()
        }
}
