/*
 * Hosts the companion app. The activity builds a CompanionController from the application context
 * and passes its methods into the Compose tree as callbacks. It ties the controller's foreground
 * flag, push-token refresh and shutdown to the activity lifecycle. Each intent is read into two
 * Compose state values: an invitation string and an optional launch destination, so a new intent
 * recomposes the screen. System bars are drawn edge to edge and transparent, and CompanionApp
 * forwards its arguments unchanged to CompanionProductApp.
 */
package com.cydenia.vehicleconnect.companion

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.cydenia.jconnect.update.AppUpdateCoordinator

class MainActivity : ComponentActivity() {
    private lateinit var controller: CompanionController
    private lateinit var notificationPermission: NotificationPermission
    /**
     * Held as Compose state so an invitation arriving through onNewIntent recomposes the content;
     * empty when the intent carries no data.
     */
    private var incomingInvitation by mutableStateOf("")
    /**
     * Null means no destination is pending; CompanionApp clears it through onLaunchHandled after
     * acting on it.
     */
    private var incomingLaunch by mutableStateOf<CompanionLaunch?>(null)

    private fun readIntent(intent: Intent?) {
        incomingInvitation = intent?.dataString.orEmpty()
        // If reading the extra throws, requestedDestination becomes null and the intent is still
        // handled.
        val requestedDestination = runCatching {
            intent?.getStringExtra(COMPANION_WIDGET_EXTRA)
        }.getOrNull()
        // A deep link carries an invitation, so no launch destination is opened for it.
        incomingLaunch = if (intent?.data != null) {
            null
        } else {
            // Without data, companionEntry is tried first with the action and widget extra; only
            // when it returns null does pushLaunch decide, and if both give null no destination
            // opens.
            companionEntry(intent?.action, requestedDestination)?.let(::CompanionLaunch) ?: pushLaunch(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureCompanionSystemBars()
        // When the activity is recreated, only the invitation is read again and incomingLaunch
        // stays null, so the same intent does not open its destination a second time.
        if (savedInstanceState == null) readIntent(intent) else incomingInvitation = intent?.dataString.orEmpty()
        controller = CompanionController(applicationContext)
        // The lateinit fields must be set here, before onStart, onResume and onDestroy use them.
        notificationPermission = NotificationPermission(this, controller::setAndroidPushPermission)
        setContent {
            // The launch is cleared through onLaunchHandled once it is handled, so it is acted on
            // only once.
            CompanionApp(
                model = controller.state,
                onLogin = controller::login,
                onRegister = controller::register,
                onLogout = controller::logout,
                onClaim = controller::claim,
                onCloudControl = controller::sendCloudControl,
                onUpdateVehiclePresentation = controller::updateVehiclePresentation,
                onRevokeDevice = controller::revokeDevice,
                initialInvitation = incomingInvitation,
                comfortProfileActions = ComfortProfileActions(
                    load = controller::loadProfiles,
                    create = controller::createProfile,
                    save = controller::updateProfile,
                    delete = controller::deleteProfile,
                ),
                launch = incomingLaunch,
                onLaunchHandled = { incomingLaunch = null },
                locationActions = LocationActions(
                    load = controller::loadLocation,
                    change = controller::changeLocation,
                ),
                onRetry = controller::retry,
                onRefreshOverview = controller::refreshOverview,
                onLoadActivity = controller::loadActivityData,
                onLoadAccount = controller::loadAccountData,
                onLoadMoreHistory = controller::loadMoreHistory,
                onAgentPing = controller::sendAgentPing,
                onCarlinko = controller::carlinko,
                onLoadMoreNotices = controller::loadMoreNotices,
                onLoadMoreCommands = controller::loadMoreCommands,
                pushPermission = notificationPermission.ui,
                pushActions = PushSettingsActions(
                    load = controller::loadPushSettings,
                    update = controller::updatePushSettings,
                    test = controller::testPush,
                ),
                scheduleApi = controller.schedules,
            )
        }
    }

    /**
     * The controller is closed before the framework teardown in super.onDestroy.
     */
    override fun onDestroy() {
        controller.close()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Paired with setForeground(false) in onStop, so the controller knows when the activity is
        // visible.
        controller.setForeground(true)
        // Runs on every start, not only the first.
        AppUpdateCoordinator.checkOnOpen(
            this,
            true,
            UPDATE_MANIFEST_URL,
            UPDATE_FALLBACK_URL,
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the permission state and push token are checked again each time
        // the activity comes to the front.
        notificationPermission.refresh()
        controller.refreshPushToken()
    }

    override fun onStop() {
        controller.setForeground(false)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent, which onCreate reads again if the
        // activity is recreated.
        setIntent(intent)
        readIntent(intent)
    }
}

/**
 * With dark null, the bars follow the night mask: UI_MODE_NIGHT_YES gives dark bars and any other
 * value gives light ones. Passing true or false forces dark or light whatever the system mode is.
 * Both bars share one style with transparent scrims.
 */
fun ComponentActivity.configureCompanionSystemBars(dark: Boolean? = null) {
    // An explicit theme wins; otherwise the bars follow the system night mode.
    val style =
        SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { resources ->
            dark ?: ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES)
        }
    enableEdgeToEdge(
        statusBarStyle = style,
        navigationBarStyle = style,
    )
    // Turning contrast enforcement off stops the system from adding its own scrim behind the
    // transparent navigation bar.
    window.isNavigationBarContrastEnforced = false
}

@Composable
internal fun CompanionApp(
    model: CompanionUiModel,
    onRegister: (String, String, String) -> Unit,
    onLogin: (String, String) -> Unit,
    onLogout: () -> Unit,
    onClaim: (String) -> Unit,
    onRetry: () -> Unit,
    onRefreshOverview: () -> Unit,
    onLoadActivity: () -> Unit,
    onLoadAccount: () -> Unit,
    onLoadMoreHistory: () -> Unit,
    onRevokeDevice: (String) -> Unit,
    onAgentPing: () -> Unit,
    onUpdateVehiclePresentation: (String) -> Unit,
    onCarlinko: (CarlinkoCommand) -> Unit,
    initialInvitation: String = "",
    onCloudControl: (CloudControlIntent) -> Unit = {},
    comfortProfileActions: ComfortProfileActions? = null,
    launch: CompanionLaunch? = null,
    onLaunchHandled: () -> Unit = {},
    locationActions: LocationActions = LocationActions(),
    onLoadMoreNotices: () -> Unit = {},
    onLoadMoreCommands: () -> Unit = {},
    pushPermission: PushPermissionUi = PushPermissionUi(),
    pushActions: PushSettingsActions = PushSettingsActions(),
    scheduleApi: ScheduleApi? = null,
) {
    // The arguments are positional, so their order must match CompanionProductApp's parameter
    // order; a swap between two parameters of the same type, such as the () -> Unit callbacks,
    // would still compile.
    CompanionProductApp(
        model,
        onRegister,
        onLogin,
        onLogout,
        onClaim,
        onRetry,
        onRefreshOverview,
        onLoadActivity,
        onLoadAccount,
        onLoadMoreHistory,
        onRevokeDevice,
        onAgentPing,
        onUpdateVehiclePresentation,
        onCarlinko,
        initialInvitation,
        onCloudControl,
        comfortProfileActions,
        launch,
        onLaunchHandled,
        locationActions,
        onLoadMoreNotices,
        onLoadMoreCommands,
        pushPermission,
        pushActions,
        scheduleApi,
    )
}
