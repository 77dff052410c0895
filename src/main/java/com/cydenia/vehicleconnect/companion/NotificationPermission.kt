/*
 * Tracks whether the app may post notifications and exposes that as Compose state for a prompt UI.
 * read combines the system enabled flag, the SDK level and two stored flags into a
 * PushPermissionUi whose callbacks lead back to activate and dismiss. Each of these, and the
 * permission result, rewrites ui through refresh; the host's onChanged runs only after a
 * permission result.
 */
package com.cydenia.vehicleconnect.companion

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit

/** The permission request is launched only on user activation, never at load. */
internal class NotificationPermission(
    private val activity: ComponentActivity,
    private val onChanged: () -> Unit) {
    /**
     * Holds the "requested" and "prompt_answered" flags across launches; they start false and
     * nothing here clears them.
     */
    private val preferences = activity.getSharedPreferences("jconnect_push_permission", Context.MODE_PRIVATE)
    /**
     * Registering with the activity as lifecycle owner must happen before it reaches STARTED, so
     * this object must be built early, such as in onCreate.
     */
    private val launcher = activity.activityResultRegistry.register(
        "jconnect.notifications", activity, ActivityResultContracts.RequestPermission()) {
        refresh(); onChanged()
    }
    var ui by mutableStateOf(read()); private set

    fun refresh() { ui = read() }

    private fun read(): PushPermissionUi {
        val state = pushPermission(
            true,
            NotificationManagerCompat.from(activity).areNotificationsEnabled(),
            Build.VERSION.SDK_INT >= 33 && !preferences.getBoolean("requested", false))
        return PushPermissionUi(
            state,
            showPrompt = state == PushPermission.REQUESTABLE &&
                !preferences.getBoolean("prompt_answered", false),
            onActivate = ::activate,
            onDismissPrompt = ::dismiss,
        )
    }

    private fun dismiss() { preferences.edit { putBoolean("prompt_answered", true) }; refresh() }

    private fun activate() {
        when (ui.state) {
            PushPermission.REQUESTABLE -> if (Build.VERSION.SDK_INT >= 33) {
                // Both flags are saved before launching, so the next read passes false as
                // pushPermission's last argument and the prompt stays hidden whatever the user
                // answers.
                preferences.edit { putBoolean("requested", true); putBoolean("prompt_answered", true) }
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            PushPermission.BLOCKED -> activity.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))
            else -> Unit
        }
    }
}
