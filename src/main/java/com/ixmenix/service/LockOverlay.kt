/*
 * Holds at most one full-screen opaque overlay window that blocks the phone, added and removed
 * through WindowManager. LockForegroundService calls show or hide on every tick, so both return
 * early when there is nothing to do: show when a view is attached or an emergency call is in
 * progress, hide when none is attached. The password button writes a grace period into the
 * repository settings, which the service's controller reads on following ticks to keep the lock
 * lifted. The emergency button suspends show for EMERGENCY_MS.
 */
package com.ixmenix.service

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.ixmenix.data.LockRepository
import com.ixmenix.security.PasswordHasher
import java.time.LocalDateTime

object LockOverlay {

    /**
     * The attached root view, or null; it is set only after addView succeeds and cleared by hide,
     * and it alone decides whether the overlay counts as showing.
     */
    @Volatile private var view: View? = null

    /** Until this elapsedRealtime, show does nothing, so the emergency dialer stays on top. */
    @Volatile private var emergencyUntil = 0L
    /**
     * Two minutes of suppression, measured on elapsedRealtime, which keeps counting in deep sleep
     * and ignores wall-clock changes.
     */
    private const val EMERGENCY_MS = 120_000L

    fun isShowing(): Boolean = view != null

    private fun wm(context: Context): WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    fun show(context: Context) {
        // This guard keeps repeated ticks from stacking a second window and keeps the emergency
        // dialer uncovered.
        if (view != null || SystemClock.elapsedRealtime() < emergencyUntil) return
        val repo = LockRepository.get(context)
        // No focus-blocking flag is set, so the window takes touches and keyboard input for the
        // password field.
        @Suppress("DEPRECATION")
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            PixelFormat.OPAQUE
        )
        val content = buildContent(context, repo)
        // addView can throw, for example when overlay permission was revoked; view then stays
        // null, so the next show retries.
        val added = runCatching { wm(context).addView(content, params) }
        if (added.isSuccess) view = content
    }

    fun hide(context: Context) {
        val v = view ?: return
        // Removal errors are ignored and view is cleared anyway, so a later show builds and adds a
        // fresh window.
        runCatching { wm(context).removeView(v) }
        view = null
    }

    private fun buildContent(context: Context, repo: LockRepository): View {
        // Sizes are given in dp and scaled by density: at density 2.5, px(32) gives 80 pixels and
        // px(260) gives 650.
        val dp = context.resources.displayMetrics.density
        fun px(value: Int): Int = (value * dp).toInt()

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#1E40AF"))
            setPadding(px(32), px(32), px(32), px(32))
        }

        root.addView(TextView(context).apply {
            text = "🔒"
            textSize = 48f
            gravity = Gravity.CENTER
        })
        root.addView(TextView(context).apply {
            text = "Téléphone verrouillé"
            setTextColor(Color.WHITE)
            textSize = 24f
            gravity = Gravity.CENTER
            setPadding(0, px(8), 0, px(4))
        })
        root.addView(TextView(context).apply {
            text = "Plage horaire active"
            setTextColor(Color.parseColor("#BFD3FF"))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, px(32))
        })

        val passwordField = EditText(context).apply {
            hint = "Mot de passe admin"
            setHintTextColor(Color.parseColor("#9CB6F0"))
            setTextColor(Color.WHITE)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            gravity = Gravity.CENTER
        }
        root.addView(passwordField, LinearLayout.LayoutParams(px(260), ViewGroup.LayoutParams.WRAP_CONTENT))

        root.addView(Button(context).apply {
            text = "Déverrouiller"
            // The field is read at click time, so the text typed so far is what gets checked.
            setOnClickListener { tryUnlock(context, repo, passwordField.text.toString()) }
        }, LinearLayout.LayoutParams(px(260), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = px(16)
        })

        root.addView(Button(context).apply {
            text = "Appel d'urgence"
            setOnClickListener {
                // The emergency dialer action may not exist on a given device; if starting it
                // fails, the plain dialer opens prefilled with 112. The overlay stays above every
                // activity, so it is lifted for EMERGENCY_MS and the next tick after that locks again.
                emergencyUntil = SystemClock.elapsedRealtime() + EMERGENCY_MS
                // emergencyUntil is set before hiding, so a tick arriving in between cannot put
                // the overlay back over the dialer.
                hide(context)
                val dial = Intent("com.android.phone.EmergencyDialer.DIAL")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(dial) }.onFailure {
                    context.startActivity(
                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }, LinearLayout.LayoutParams(px(260), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = px(8)
        })

        return root
    }

    private fun tryUnlock(context: Context, repo: LockRepository, input: String) {
        // With no stored hash every input is refused, since there is nothing to verify against.
        val hash = repo.settings.passwordHash
        if (hash != null && PasswordHasher.verify(input, hash)) {
            val now = LocalDateTime.now()
            // The forced lock must be cleared as well, because shouldLock checks it before looking
            // at the grace period.
            repo.settings.forceLockUntil = null
            // Example: with unlockGraceMinutes 15 and an unlock at 20:00, unlockedUntil becomes
            // 20:15; ticks from then on lock again if still inside a blocked window.
            repo.settings.unlockedUntil = now.plusMinutes(repo.settings.unlockGraceMinutes.toLong())
            // Hiding here lifts the overlay at once; the next tick keeps it hidden because the
            // grace makes shouldLock false.
            hide(context)
        } else {
            // On a wrong or empty password only a toast appears; the overlay stays and the field
            // keeps its text.
            Toast.makeText(
                context, "Mot de passe incorrect", Toast.LENGTH_SHORT
            ).show()
        }
    }
}
