package com.cydenia.vehicleconnect.companion

import android.content.res.Configuration
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable

/**
 * Makes both system bars transparent and edge to edge; pass dark to force a dark or light style,
 * or null to follow the system.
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
    // Without this the system may draw a translucent scrim behind the navigation bar, undoing the
    // transparent style set above.
    window.isNavigationBarContrastEnforced = false
}

@Composable
fun CompanionApp(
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
    // Arguments are positional, and many share a type such as () -> Unit, so reordering parameters
    // here or in CompanionProductApp still compiles but wires the wrong callback.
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
