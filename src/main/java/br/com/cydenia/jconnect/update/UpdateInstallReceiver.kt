/*
 * Handles the installer's status broadcast. On pending user action it launches the system
 * confirmation screen, and on success it shows a toast. Any other status shows a toast and opens
 * the fallback page carried in the broadcast.
 */
package br.com.cydenia.jconnect.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.widget.Toast

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to failure, so such a broadcast falls through to the fallback
        // branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                    // NEW_TASK is needed because the activity is started from a receiver context,
                    // not from an activity.
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, "JConnect atualizado.", Toast.LENGTH_LONG).show()
            else -> {
                Toast.makeText(
                    context,
                    "A política do Android não permitiu concluir. Abra a página de instalação.",
                    Toast.LENGTH_LONG,
                ).show()
                // The page is skipped if the extra is absent, and errors from launching it are
                // ignored.
                intent.getStringExtra(EXTRA_FALLBACK_URL)?.let {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(it))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * PackageUpdateInstaller sets this action on the callback intent.
         */
        const val ACTION = "br.com.cydenia.jconnect.update.INSTALL_STATUS"
        const val EXTRA_FALLBACK_URL = "fallback_url"
    }
}
