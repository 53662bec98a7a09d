package com.ixmenix

import android.app.Application
import android.content.Intent
import com.ixmenix.data.LockRepository
import com.ixmenix.scheduling.HeartbeatWorker
import com.ixmenix.ui.CrashReportActivity
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

class LockApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Filet de sécurité global : sans ça, n'importe quelle exception non
        // rattrapée fait planter l'appli dans le vide (pas d'écran, pas de log,
        // impossible à comprendre). On la montre ici, exactement là où ça arrive
        // — que ce soit au démarrage, sur l'écran de réglages ou ailleurs.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // The full stack trace is turned into text so it can travel as an Intent extra to
                // the crash screen.
                val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
                startActivity(
                    Intent(this, CrashReportActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("trace", trace)
                )
            } catch (e: Throwable) {
                // Si même ça plante, on laisse le handler précédent faire son travail.
            }
            // The previous handler still runs after the crash screen is launched, so the system's
            // normal crash handling is kept.
            previousHandler?.uncaughtException(thread, throwable)
            // The process is ended explicitly so a thread that has already crashed never keeps
            // running.
            exitProcess(1)
        }
        // Heartbeat périodique, lancé une fois l'installation terminée.
        if (LockRepository.get(this).settings.setupComplete) {
            // Nothing is scheduled before setup is complete. This check runs on every process
            // start.
            HeartbeatWorker.enqueue(this)
        }
    }
}
