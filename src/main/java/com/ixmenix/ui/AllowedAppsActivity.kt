package com.ixmenix.ui

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixmenix.R
import com.ixmenix.data.LockRepository

/** The parent's whitelist: every installed app with a launcher entry, checked when allowed. */
class AllowedAppsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repo = LockRepository.get(this)
        val pad = (16 * resources.displayMetrics.density).toInt()
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        list.addView(TextView(this).apply {
            text = "Applications autorisées"
            textSize = 18f
            setTextColor(getColor(R.color.lmp_primary))
        })

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
        val allowed = repo.settings.allowedApps
        for ((pkg, label) in apps) {
            list.addView(CheckBox(this).apply {
                text = "$label\n$pkg"
                isChecked = pkg in allowed
                // Each change is saved at once, read back so that earlier changes are kept.
                setOnCheckedChangeListener { _, checked ->
                    val current = repo.settings.allowedApps
                    repo.settings.allowedApps = if (checked) current + pkg else current - pkg
                }
            })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
