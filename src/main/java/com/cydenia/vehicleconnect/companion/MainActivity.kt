package com.cydenia.vehicleconnect.companion

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.cydenia.jconnect.update.AppUpdateCoordinator

class MainActivity : ComponentActivity() {
    private lateinit var controller: CompanionController
    private lateinit var notificationPermission: NotificationPermission
    /**
     * Compose state, so an intent arriving through onNewIntent updates the UI that is already
     * showing.
     */
    private var incomingInvitation by mutableStateOf("")
    private var incomingLaunch by mutableStateOf<CompanionLaunch?>(null)

    private fun readIntent(intent: Intent?) {
        incomingInvitation = intent?.dataString.orEmpty()
        // A failure while reading the extras yields null instead of crashing the activity.
        val requestedDestination = runCatching {
            intent?.getStringExtra("com.cydenia.vehicleconnect.companion.OPEN")
        }.getOrNull()
        // A deep link carries an invitation, so no launch destination is opened for it.
        incomingLaunch = if (intent?.data != null) {
            null
        } else {
            // An explicit entry from the action or extra takes priority over a launch derived from
            // a push.
            companionEntry(intent?.action, requestedDestination)?.let(::CompanionLaunch) ?: pushLaunch(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureCompanionSystemBars(this)
        // On recreation only the invitation is re-read, so a launch destination that was already
        // opened is not opened again.
        if (savedInstanceState == null) readIntent(intent) else incomingInvitation = intent?.dataString.orEmpty()
        controller = CompanionController(applicationContext)
        notificationPermission = NotificationPermission(this, controller::setAndroidPushPermission)
        setContent {
            // The launch is cleared through onConsumeLaunch once it is handled, so it is acted on
            // only once.
            CompanionApp(
                state = controller.state,
                onLogin = controller::login,
                onCreateAccount = controller::createAccount,
                onCompleteProfile = controller::completeProfile,
                onLogout = controller::logout,
                onPairingCodeChange = controller::updatePairingCode,
                onVehicleNameChange = controller::updateVehicleName,
                onPairVehicle = controller::pairVehicle,
                onRemoteAction = controller::sendRemoteAction,
                onCancelCommand = controller::cancelCommand,
                onCancelPinPairing = controller::cancelPinPairing,
                onVehicleRenameChange = controller::updateRenameDraft,
                onRenameVehicle = controller::renameVehicle,
                onUnpairVehicle = controller::removePairedVehicle,
                invitationText = incomingInvitation,
                onAcceptConferenceInvite = controller::acceptConferenceInvite,
                comfortProfile = ComfortProfileActions(
                    controller::updateComfortProfileName,
                    controller::addComfortProfile,
                    controller::disableComfortProfile,
                    controller::removeComfortProfile,
                ),
                initialLaunch = incomingLaunch,
                onConsumeLaunch = { incomingLaunch = null },
                location = LocationActions(
                    setEnabled = controller::setLocationEnabled,
                    saveSettings = controller::updateLocationSettings,
                ),
                onDiscardDraft = controller::discardDraft,
                onManualRefresh = controller::manualRefresh,
                notifications = notificationPermission.ui,
                pushSettings = PushSettingsActions(
                    setEnabled = controller::setPushEnabled,
                    setRegional = controller::setRegionalPush,
                    save = controller::savePushSettings,
                ),
                schedules = controller.schedules,
            )
        }
    }

    override fun onDestroy() {
        // The controller is created in onCreate, so it is always initialised here.
        controller.close()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Paired with setForeground(false) in onStop.
        controller.setForeground(true)
        AppUpdateCoordinator.checkOnOpen(
            this,
            true,
            "https://updates.example/releases/companion/latest.json",
            "https://updates.example/install/",
        )
    }

    override fun onResume() {
        super.onResume()
        // The permission can change outside the app while it is in the background, so it is
        // re-checked on every resume.
        notificationPermission.refresh()
        controller.refreshPushToken()
    }

    override fun onStop() {
        controller.setForeground(false)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of intent, including after recreation, see the newest one
        // rather than the first.
        setIntent(intent)
        readIntent(intent)
    }
}
