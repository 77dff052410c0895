/*
 * Runs the in-app update flow. A check requests the manifest on a background thread, posts the
 * outcome back to the UI thread, and offers a dialog when an update manifest comes back. Choosing
 * to update passes a managed-install gate and the unknown-sources permission, then downloads and
 * verifies the package on the same executor and hands it to PackageUpdateInstaller. A shared
 * atomic flag lets only one check run at a time. Every background result is dropped if the
 * activity is finishing or destroyed, and failures end in dialogs that offer the fallback page.
 */
package br.com.cydenia.jconnect.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.UserManager
import android.provider.Settings
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object AppUpdateCoordinator {
    /**
     * The executor has one thread, so checks and downloads run one at a time, in the order they
     * were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True while a check is in flight. check sets it with compareAndSet, and the worker clears it
     * once the result has been posted.
     */
    private val checking = AtomicBoolean(false)

    /**
     * Silent variant: it reports only through onResult and the update prompt, and shows no toast
     * for a disabled, busy, up-to-date or failed check.
     */
    fun checkOnOpen(
        activity: Activity,
        enabled: Boolean,
        manifestUrl: String,
        fallbackUrl: String,
        onResult: (Boolean?) -> Unit = {},
    ) {
        check(activity, enabled, manifestUrl, fallbackUrl, announceCurrent = false, onResult = onResult)
    }

    /**
     * User-started variant: it announces every outcome, including the disabled, busy, up-to-date
     * and failed cases.
     */
    fun checkNow(
        activity: Activity,
        enabled: Boolean,
        manifestUrl: String,
        fallbackUrl: String,
        onResult: (Boolean?) -> Unit = {},
    ) {
        check(activity, enabled, manifestUrl, fallbackUrl, announceCurrent = true, onResult = onResult)
    }

    /**
     * onResult receives true when an update exists, false when the app is current, and null on
     * failure. It is not called when updates are disabled, when a check is already running, or
     * when the activity has gone.
     */
    private fun check(
        activity: Activity,
        enabled: Boolean,
        manifestUrl: String,
        fallbackUrl: String,
        announceCurrent: Boolean,
        onResult: (Boolean?) -> Unit,
    ) {
        if (!enabled || manifestUrl.isBlank()) {
            if (announceCurrent) {
                Toast.makeText(
                    activity,
                    "Atualizações não estão configuradas nesta versão.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            return
        }
        // compareAndSet tests and claims the flag in one step, so two quick taps cannot both start
        // a check.
        if (!checking.compareAndSet(false, true)) {
            if (announceCurrent) {
                Toast.makeText(activity, "A verificação já está em andamento.", Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (announceCurrent) {
            Toast.makeText(activity, "Verificando atualização…", Toast.LENGTH_SHORT).show()
        }
        executor.execute {
            // runCatching turns any exception from the client into a failure result, so the flag
            // is still cleared at the end. A null manifest counts as no update.
            val result = runCatching { AppUpdateClient(activity.applicationContext).check(manifestUrl) }
            result.onSuccess { manifest ->
                activity.runOnUiThread {
                    // The activity may have closed during the network call. In that case the
                    // callback and any UI are skipped.
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    onResult(manifest != null)
                    if (manifest != null) prompt(activity, manifest, fallbackUrl) else if (announceCurrent) {
                        Toast.makeText(activity, "Você já está na versão mais recente.", Toast.LENGTH_LONG).show()
                    }
                }
            }.onFailure { error ->
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    onResult(null)
                    if (announceCurrent) showCheckFailure(activity, error, fallbackUrl)
                }
            }
            // This line runs on the worker right after posting, so the flag can clear before the
            // posted UI code executes. Without it, every later check would report that one is
            // already running.
            checking.set(false)
        }
    }

    private fun prompt(activity: Activity, manifest: UpdateManifest, fallbackUrl: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("Atualização disponível")
            .setMessage("JConnect ${manifest.versionName} está disponível. A instalação exige sua confirmação.")
            .setNegativeButton("Depois", null)
            .setNeutralButton("Abrir página") { _, _ -> openFallback(activity, fallbackUrl) }
            .setPositiveButton("Atualizar") { _, _ -> prepare(activity, manifest, fallbackUrl) }
            .show()
    }

    /**
     * Order: managed-install restriction first, then the install-sources permission, and only then
     * the download.
     */
    private fun prepare(activity: Activity, manifest: UpdateManifest, fallbackUrl: String) {
        if (isManagedInstallRequired(activity)) {
            showManagedInstall(activity, manifest, fallbackUrl)
            return
        }
        // Without the permission, this opens the app's unknown-sources settings (or the fallback
        // page if that launch throws) and returns without downloading. The user must tap Update
        // again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            runCatching {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            }.onFailure { openFallback(activity, fallbackUrl) }
            Toast.makeText(
                activity,
                "Autorize esta fonte e toque novamente em Atualizar.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // The progress dialog cannot be cancelled. It is dismissed on both success and failure,
        // before any further dialog appears, unless the activity closed during the download: then
        // the result is dropped, as a check's is.
        val progress = AlertDialog.Builder(activity)
            .setTitle("Baixando atualização")
            .setMessage("Validando pacote, versão, tamanho, hash e assinatura…")
            .setCancelable(false)
            .show()
        executor.execute {
            // Download and verification run off the UI thread. Any exception goes to the failure
            // dialog.
            val result = runCatching { AppUpdateClient(activity.applicationContext).downloadAndVerify(manifest) }
            result.onSuccess { apk ->
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    progress.dismiss()
                    // Errors from session creation or copying are caught here. The install's own
                    // outcome arrives later through UpdateInstallReceiver.
                    runCatching { PackageUpdateInstaller.install(activity, apk, fallbackUrl) }
                        .onFailure { error -> showFailure(activity, error, fallbackUrl) }
                }
            }.onFailure { error ->
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    progress.dismiss(); showFailure(activity, error, fallbackUrl)
                }
            }
        }
    }

    internal fun isManagedInstallRequired(activity: Activity): Boolean {
        // With no UserManager this returns false, so the normal installer path is tried.
        val manager = activity.getSystemService(UserManager::class.java) ?: return false
        return requiresManagedInstall(
            disallowApps = manager.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS),
            disallowUnknownSources = @Suppress("DEPRECATION") manager.hasUserRestriction(
                UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            ),
        )
    }

    /**
     * Either restriction forces the managed path. For example, disallowApps = false and
     * disallowUnknownSources = true returns true.
     */
    internal fun requiresManagedInstall(disallowApps: Boolean, disallowUnknownSources: Boolean): Boolean =
        disallowApps || disallowUnknownSources

    private fun showManagedInstall(activity: Activity, manifest: UpdateManifest, fallbackUrl: String) {
        AlertDialog.Builder(activity)
            .setTitle("Atualização pelo JConfig")
            .setMessage(
                "A central é administrada pelo JConfig e bloqueia o instalador comum. Instale o JConnect ${manifest.versionName} por cima da versão atual no modo personalizado do JConfig. Não desinstale: assim o pareamento e os dados são preservados.",
            )
            .setNegativeButton("Fechar", null)
            .setPositiveButton("Abrir página") { _, _ -> openFallback(activity, fallbackUrl) }
            .show()
    }

    private fun showCheckFailure(activity: Activity, error: Throwable, fallbackUrl: String) {
        AlertDialog.Builder(activity)
            .setTitle("Não foi possível verificar")
            .setMessage(
                "A versão instalada não foi alterada (${error.javaClass.simpleName.take(40)}). " +
                    "Verifique a conexão e tente novamente.",
            )
            .setNegativeButton("Fechar", null)
            .setPositiveButton("Abrir página") { _, _ -> openFallback(activity, fallbackUrl) }
            .show()
    }

    internal fun showFailure(activity: Activity, error: Throwable, fallbackUrl: String) {
        AlertDialog.Builder(activity)
            .setTitle("Atualização não concluída")
            .setMessage(
                "O Android não concluiu a atualização (${error.javaClass.simpleName.take(40)}). " +
                    "Seus dados foram preservados. Na central, use a página de instalação pelo instalador permitido.",
            )
            .setNegativeButton("Fechar", null)
            .setPositiveButton("Abrir página") { _, _ -> openFallback(activity, fallbackUrl) }
            .show()
    }

    internal fun openFallback(activity: Activity, fallbackUrl: String) {
        // If no activity can open the URL, the exception is swallowed and nothing happens.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))) }
    }
}
