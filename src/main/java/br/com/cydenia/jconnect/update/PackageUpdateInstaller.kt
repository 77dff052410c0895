/*
 * Stages a downloaded APK into a PackageInstaller session for this app's own package and commits
 * it. The result comes back later as a broadcast to UpdateInstallReceiver that carries the
 * fallback URL. Any exception from session creation or copying propagates to the caller.
 */
package br.com.cydenia.jconnect.update

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

object PackageUpdateInstaller {
    fun install(activity: Activity, apk: File, fallbackUrl: String) {
        val packageInstaller = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(activity.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android S on, the session asks the system to always show the user a
                // confirmation.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
        }
        val sessionId = packageInstaller.createSession(params)
        val callback = Intent(activity, UpdateInstallReceiver::class.java).apply {
            action = UpdateInstallReceiver.ACTION
            putExtra(UpdateInstallReceiver.EXTRA_FALLBACK_URL, fallbackUrl)
        }
        // Using sessionId as the request code gives each session its own PendingIntent.
        // FLAG_MUTABLE lets the installer add its status extras.
        val pending = PendingIntent.getBroadcast(
            activity,
            sessionId,
            callback,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        packageInstaller.openSession(sessionId).use { session ->
            // A failed copy abandons the session, so no staged bytes stay behind in the installer.
            runCatching {
                // The file length is passed as the expected size. fsync flushes the written bytes
                // before commit.
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
            }.onFailure { session.abandon() }.getOrThrow()
            // commit returns at once, and the status is delivered through the pending broadcast.
            session.commit(pending.intentSender)
        }
    }
}
