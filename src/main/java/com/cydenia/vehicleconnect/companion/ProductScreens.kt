/*
 * Builds the paired-product UI in Jetpack Compose. PairedProduct keeps navigation (tab, optional
 * detail, pressure unit name, activity filter, connection dialog flag) in saveable state and the
 * pending control confirmation in plain remembered state, then fills the Scaffold body with one of
 * the LazyListScope builders or a dedicated screen. Screens only read CompanionUiModel and the
 * shared clock, and every change leaves through the callbacks passed in. Effects keyed on tab and
 * detail load data for whatever becomes visible, and an effect keyed on the launch turns an
 * outside entry into navigation or a confirmation before reporting it handled. The charging
 * composables at the end call ScheduleApi directly and keep their own loaded, draft and busy
 * state.
 */
package com.cydenia.vehicleconnect.companion

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.cydenia.jconnect.update.AppUpdateCoordinator
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors
import java.time.Instant
import java.time.LocalTime
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * Manifest and fallback locations handed to AppUpdateCoordinator.checkNow from the About detail.
 */
internal const val UPDATE_MANIFEST_URL = "https://updates.example/releases/companion/latest.json"
internal const val UPDATE_FALLBACK_URL = "https://updates.example/install/"

/**
 * The paired product: four tabs with a bottom bar, one detail over the tab with a back action, the confirm
 * sheet for remote controls and the CarLinko dialog. A launch (shortcut, widget, push) is acted on once.
 */
@Composable
internal fun PairedProduct(
    model: CompanionUiModel,
    now: MutableState<Instant>,
    onLogout: () -> Unit,
    onRefreshOverview: () -> Unit,
    onLoadActivity: () -> Unit,
    onLoadAccount: () -> Unit,
    onLoadMoreHistory: () -> Unit,
    onRevokeDevice: (String) -> Unit,
    onAgentPing: () -> Unit,
    onUpdateVehiclePresentation: (String) -> Unit,
    onCarlinko: (CarlinkoCommand) -> Unit,
    onCloudControl: (CloudControlIntent) -> Unit,
    comfortProfileActions: ComfortProfileActions?,
    launch: CompanionLaunch?,
    onLaunchHandled: () -> Unit,
    locationActions: LocationActions,
    onLoadMoreNotices: () -> Unit,
    onLoadMoreCommands: () -> Unit,
    pushPermission: PushPermissionUi,
    pushActions: PushSettingsActions,
    scheduleApi: ScheduleApi?,
) {
    val colors = LocalJConnectColors.current
    // rememberSaveable keeps tab, detail, unit and filter across configuration changes; unit holds
    // a PressureUnit name and is handed, null included, to PressureUnit.fromPreference wherever a
    // unit is needed.
    var tab by rememberSaveable { mutableStateOf(ProductDestination.HOME) }
    var detail by rememberSaveable { mutableStateOf<ProductDetail?>(null) }
    var unit by rememberSaveable { mutableStateOf<String?>(null) }
    var filter by rememberSaveable { mutableStateOf(ActivityFilter.ALL) }
    var carlinkoOpen by rememberSaveable { mutableStateOf(false) }
    // While non-null, the CloudCommandSheet at the end of this function is shown for it, and
    // setting it back to null closes that sheet; being plain remember, it is not saved like the
    // navigation state.
    val confirmation = remember { mutableStateOf<CloudControlIntent?>(null) }

    // Keyed on the launch object, so each new launch is acted on once and recomposition with the
    // same launch does nothing; a launch without an entry returns here and never reaches
    // onLaunchHandled.
    LaunchedEffect(launch) {
        val entry = launch?.entry ?: return@LaunchedEffect
        when {
            // The location entry opens its detail over whichever tab is selected, without changing
            // the tab.
            entry == CompanionEntry.LOCATION -> detail = ProductDetail.LOCATION
            // A control from outside the app is never sent at once: it opens the same confirmation as a tap.
            entry.action != null -> {
                // Clearing the detail and returning to HOME puts the sheet over the home tab; if
                // controlIntent returns null, confirmation stays null and no sheet opens.
                detail = null
                tab = ProductDestination.HOME
                confirmation.value = entry.controlIntent(model.carlinko, Instant.now())
            }
            else -> entry.pushProductDetail()?.takeIf { !it.isScheduleDetail || scheduleApi != null }
                ?.let { detail = it }
                ?: run {
                    // Reached when pushProductDetail gives null, or a detail with isScheduleDetail
                    // while scheduleApi is null, since those details draw nothing without the API.
                    detail = null
                    // PUSH_CONNECTION opens the connection dialog; any other entry lands on the
                    // Activity tab filtered to alerts.
                    if (entry == CompanionEntry.PUSH_CONNECTION) carlinkoOpen = true
                    else {
                        tab = ProductDestination.ACTIVITY
                        filter = ActivityFilter.ALERTS
                    }
                }
        }
        // Called after the state writes above; if the caller then clears the launch, the key
        // change restarts this effect, which returns early on null.
        onLaunchHandled()
    }
    // Restarts on every tab or detail change and loads what became visible: HOME and CONTROLS
    // share the overview refresh, DEVICES, CENTRAL and HELP reuse the account load, and details in
    // the else branch, such as UNITS, ABOUT and the charging and schedule ones, load nothing here.
    LaunchedEffect(tab, detail) {
        when (detail) {
            null -> when (tab) {
                ProductDestination.HOME, ProductDestination.CONTROLS -> onRefreshOverview()
                ProductDestination.ACTIVITY -> onLoadActivity()
                ProductDestination.ACCOUNT -> onLoadAccount()
            }
            ProductDetail.LOCATION -> locationActions.load()
            ProductDetail.NOTICES -> pushActions.load()
            ProductDetail.DEVICES, ProductDetail.CENTRAL, ProductDetail.HELP -> onLoadAccount()
            ProductDetail.STATUS, ProductDetail.LOCAL -> onRefreshOverview()
            else -> Unit
        }
    }
    // The car screens hold the foreground lease that keeps the car's readings fresh.
    val carScreen = (detail == null && tab != ProductDestination.ACTIVITY && tab != ProductDestination.ACCOUNT) ||
        detail == ProductDetail.STATUS
    // Keyed on the boolean, so a command goes out on first composition and then only when
    // carScreen flips: HOME to CONTROLS keeps it true and sends nothing, while HOME to ACCOUNT
    // sends screen_hidden.
    LaunchedEffect(carScreen) { onCarlinko(CarlinkoCommand(if (carScreen) "screen_visible" else "screen_hidden")) }
    // Back is intercepted only while a detail is open; on a bare tab the system back passes
    // through.
    BackHandler(detail != null) { detail = null }

    // A detail gets a top bar with a back arrow and hides the bottom bar, so detail and tab
    // navigation are never shown together.
    Scaffold(
        containerColor = colors.canvas,
        topBar = {
            detail?.let { current ->
                TopAppBar(
                    title = { Text(current.title, fontWeight = FontWeight.SemiBold) },
                    navigationIcon = {
                        IconButton({ detail = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.canvas),
                )
            }
        },
        bottomBar = {
            if (detail == null) NavigationBar(containerColor = colors.surface) {
                // One item per ProductDestination in declaration order; the selected one swaps to
                // its selectedIcon.
                ProductDestination.entries.forEach { destination ->
                    NavigationBarItem(
                        selected = tab == destination,
                        onClick = { tab = destination },
                        icon = { ModelIcon(if (tab == destination) destination.selectedIcon else destination.icon, size = 24.dp) },
                        label = { Text(destination.label) },
                    )
                }
            }
        },
    ) { padding ->
        when (val current = detail) {
            // Drawn outside the LazyColumn; with no scheduleApi the body stays empty.
            // key(model.scheduleContext) drops the screen's remembered state when the context
            // changes, so it starts over for the new context.
            ProductDetail.CLIMATE_SCHEDULE -> scheduleApi?.let { api ->
                key(model.scheduleContext) { ClimateScheduleScreen(api, padding) }
            }
            // Location uses a scrolling Column rather than a lazy list, so its content is composed
            // all at once.
            ProductDetail.LOCATION -> Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            ) { LocationScreen(model, locationActions) }
            // Each tab and detail gets its own list, scrolled to its top.
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                state = remember(tab, current) { LazyListState() },
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // current is the detail read once for this body; null means the selected tab's own
                // list.
                when (current) {
                    null -> when (tab) {
                        // The trailing lambdas let rows open a detail by writing detail, which the
                        // effects above then react to.
                        ProductDestination.HOME -> homeItems(model, now, confirmation, pushPermission, scheduleApi, onRefreshOverview) { detail = it }
                        ProductDestination.CONTROLS -> controlItems(model, now, confirmation, comfortProfileActions, scheduleApi, onCloudControl, onCarlinko) { detail = it }
                        ProductDestination.ACTIVITY -> activityItems(model, filter, { filter = it }, onLoadMoreHistory, onLoadMoreNotices, onLoadMoreCommands)
                        // Opening the connection dialog here only sets carlinkoOpen; the dialog
                        // itself is drawn at the end of PairedProduct.
                        ProductDestination.ACCOUNT -> settingsItems(
                            model, PressureUnit.fromPreference(unit), { detail = it }, { carlinkoOpen = true }, onCarlinko, onLogout,
                        )
                    }
                    ProductDetail.STATUS -> vehicleStatusItems(model, PressureUnit.fromPreference(unit))
                    ProductDetail.NOTICES -> pushSettingsItems(model, pushPermission, pushActions)
                    // Segments come from PressureUnit.entries in order; the tapped index maps back
                    // to an entry, and its name is what gets saved, e.g. tapping index 1 stores
                    // entries[1].name in unit.
                    ProductDetail.UNITS -> item {
                        val selected = PressureUnit.fromPreference(unit)
                        ScheduleSegments(PressureUnit.entries.map { it.label to (it == selected) }) { unit = PressureUnit.entries[it].name }
                    }
                    ProductDetail.DEVICES -> deviceItems(model, onRevokeDevice)
                    ProductDetail.CENTRAL -> centralItems(model, onUpdateVehiclePresentation) { detail = it }
                    ProductDetail.HELP -> helpItems(model, onAgentPing)
                    ProductDetail.LOCAL -> localItems(model)
                    ProductDetail.ABOUT -> item { AboutContent() }
                    // Without scheduleApi the let yields null and no item is added, leaving the
                    // list empty.
                    ProductDetail.CHARGING -> scheduleApi?.let { api ->
                        item { key(model.scheduleContext) { ChargingContent(api) { detail = ProductDetail.CHARGING_HISTORY } } }
                    }
                    ProductDetail.CHARGING_HISTORY -> scheduleApi?.let { api ->
                        item { key(model.scheduleContext) { ChargingHistoryContent(api) } }
                    }
                    // Both are drawn outside the LazyColumn and listed here so the when covers
                    // every detail.
                    ProductDetail.CLIMATE_SCHEDULE, ProductDetail.LOCATION -> Unit
                }
            }
        }
    }
    // Drawn after the Scaffold so it sits above it; confirming calls onCloudControl with the
    // intent, and dismissing clears confirmation.
    confirmation.value?.let { intent ->
        CloudCommandSheet(model, ControlGroup.forAction(intent.action), null, intent, { onCloudControl(intent) }) {
            confirmation.value = null
        }
    }
    // The close callback resets carlinkoOpen, which removes the dialog on the next composition.
    if (carlinkoOpen) {
        CarlinkoConnectionScreen(model.carlinko, model.carlinkoBusy, model.carlinkoError, onCarlinko) { carlinkoOpen = false }
    }
}

/**
 * Home tab: optional push prompt, header with name and freshness, shortcut grid, battery card,
 * links into car details and a manual refresh.
 */
private fun LazyListScope.homeItems(
    model: CompanionUiModel,
    now: MutableState<Instant>,
    confirmation: MutableState<CloudControlIntent?>,
    pushPermission: PushPermissionUi,
    scheduleApi: ScheduleApi?,
    onRefreshOverview: () -> Unit,
    onDetail: (ProductDetail) -> Unit,
) {
    if (pushPermission.showPrompt) item { PushPromptCard(pushPermission) }
    // Visible readings at the clock's current value, indexed by field name so the items below can
    // look up keys such as vehicle.locks.state; a null carlinko gives an empty map.
    val values = model.carlinko?.visibleValues(now.value).orEmpty().associateBy { it.field }
    item {
        val colors = LocalJConnectColors.current
        val vehicle = model.vehicleState
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(vehicle.presentation.displayName, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Text("${vehicle.presenceLabel()} · ${vehicle.freshnessLabel()}", color = colors.muted, fontSize = 14.sp)
            // The chip uses the newest observedAt across all visible readings; with none,
            // maxOrNull gives null and homeFreshness receives that null.
            Row { HomeChip(colors) { homeFreshness(values.values.mapNotNull { it.observedAt }.maxOrNull(), now.value).homeChipContent(colors) } }
        }
    }
    item {
        val colors = LocalJConnectColors.current
        // homeLock turns the lock reading into a label and an action; an unlock action gets the
        // open-lock icon, anything else the closed one.
        val lock = homeLock(values["vehicle.locks.state"]?.datum)
        // The climate action comes from the same controlIntent path used for outside launches;
        // when it is null the label falls back to Clima and the shortcut carries a null action.
        val climate = CompanionEntry.CLIMATE.controlIntent(model.carlinko, now.value)?.action
        BoxWithConstraints {
            // The grid gets one busy flag, true when either cloud control or the connection is
            // busy, and the same confirmation state the sheet in PairedProduct watches.
            ShortcutGrid(
                listOf(
                    HomeShortcut(lock.label, if (lock.action == "unlock") R.drawable.ms_lock_open else R.drawable.ms_lock, lock.action),
                    HomeShortcut(CONTROL_LABELS[climate] ?: "Clima", R.drawable.ms_mode_fan, climate),
                    HomeShortcut(CONTROL_LABELS["find_car"] ?: "Localizar", R.drawable.ms_campaign, "find_car"),
                    HomeShortcut(CONTROL_LABELS["stop_charging"] ?: "Parar recarga", R.drawable.ms_ev_station, "stop_charging"),
                ),
                model.carlinko, model.cloudControlBusy || model.carlinkoBusy, colors, confirmation, now,
            )
        }
    }
    item {
        val colors = LocalJConnectColors.current
        // Only a CloudDatum.Number counts as charge level; any other datum or none gives null and
        // the label shows a dash.
        val soc = (values["vehicle.energy.soc"]?.datum as? CloudDatum.Number)?.value
        // target reloads when scheduleContext changes and is null without scheduleApi, while
        // loading or after a failed load.
        val target = scheduleApi?.let { api -> rememberScheduleLoad(api, model.scheduleContext) { api.settings() }?.getOrNull()?.targetSoc }
        ModelCard(colors) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(soc?.let { "Bateria ${it.toPlainString()} %" } ?: "Bateria —", fontWeight = FontWeight.SemiBold)
                BoxWithConstraints(Modifier.fillMaxWidth().height(10.dp)) { ChargeOverviewBars(soc, target, colors) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ChargeOverviewReadings(values, colors, target) }
            }
        }
    }
    item {
        SettingsGroup("Carro") {
            SettingsRow("Estado do carro", model.vehicleState.presenceLabel(), R.drawable.ms_directions_car) { onDetail(ProductDetail.STATUS) }
            SettingsDivider()
            SettingsRow("Onde está o carro", null, R.drawable.ms_location_on) { onDetail(ProductDetail.LOCATION) }
            // Shown only with scheduleApi, matching the CHARGING body, which draws nothing without
            // it.
            if (scheduleApi != null) {
                SettingsDivider()
                SettingsRow("Bateria e recarga", null, R.drawable.ms_ev_station) { onDetail(ProductDetail.CHARGING) }
            }
        }
    }
    item { ModelActionButton("Atualizar agora", Modifier.fillMaxWidth(), primary = false, icon = R.drawable.ms_sync, onClick = onRefreshOverview) }
}

/**
 * Controls tab: an optional test session toggle, one row per control tile, then the comfort
 * profile and schedule entries when their APIs are present.
 */
private fun LazyListScope.controlItems(
    model: CompanionUiModel,
    now: MutableState<Instant>,
    confirmation: MutableState<CloudControlIntent?>,
    comfortProfileActions: ComfortProfileActions?,
    scheduleApi: ScheduleApi?,
    onCloudControl: (CloudControlIntent) -> Unit,
    onCarlinko: (CarlinkoCommand) -> Unit,
    onDetail: (ProductDetail) -> Unit,
) {
    val cloud = model.carlinko
    val validation = cloud?.controls?.validation
    // The test session group appears only when validation reports available as true; null
    // validation hides it.
    if (validation?.available == true) item {
        // Whether the session is active is decided at the clock's current value, so the row text
        // and the command sent flip when it expires.
        val active = validation.activeAt(now.value)
        SettingsGroup("Sessão de testes") {
            SettingsRow(
                if (active) "Encerrar sessão de testes" else "Iniciar sessão de testes",
                if (active) "Os controles estão liberados para teste no carro." else "Libera os controles para teste junto ao carro.",
                R.drawable.ms_tune,
                enabled = !model.carlinkoBusy,
            ) { onCarlinko(CarlinkoCommand(if (active) "validation_end" else "validation_start")) }
        }
    }
    // Tiles are built with the combined busy flag and the current clock; without cloud data the
    // list is empty and the placeholder row below appears instead.
    val tiles = cloud?.let { controlTiles(it, model.cloudControlBusy || model.carlinkoBusy, now.value) }.orEmpty()
    item {
        SettingsGroup("Controles remotos") {
            if (tiles.isEmpty()) SettingsRow("Nenhum controle disponível", "Conecte a conta do carro em Ajustes.", R.drawable.ms_link, enabled = false) {}
            tiles.forEachIndexed { index, tile ->
                if (index > 0) SettingsDivider()
                // A tile is tappable only if it is enabled and has a preferredAction; the tap does
                // not send anything, it only fills confirmation so the sheet asks first.
                SettingsRow(tile.group.label, tile.status, tile.group.icon, enabled = tile.enabled && tile.preferredAction != null) {
                    tile.preferredAction?.let { confirmation.value = CloudControlIntent(it) }
                }
            }
        }
    }
    // Comfort profiles get onCloudControl itself rather than the confirmation state.
    comfortProfileActions?.let { actions -> item { ComfortProfilesEntry(model, actions, onCloudControl) } }
    scheduleApi?.let { api ->
        item {
            // Keyed on scheduleContext so the entry's remembered loads are discarded when the
            // context changes.
            key(model.scheduleContext) {
                ScheduleControlsEntry(api, { onDetail(ProductDetail.CLIMATE_SCHEDULE) }, { onDetail(ProductDetail.CHARGING) })
            }
        }
    }
}

/**
 * Activity tab: filter chips, one error note, notices and timeline rows chosen by the filter, an
 * empty or loading note, and per-source load-more buttons.
 */
private fun LazyListScope.activityItems(
    model: CompanionUiModel,
    filter: ActivityFilter,
    onFilter: (ActivityFilter) -> Unit,
    onLoadMoreHistory: () -> Unit,
    onLoadMoreNotices: () -> Unit,
    onLoadMoreCommands: () -> Unit,
) {
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActivityFilter.entries.forEach { ModelLabel(it.label, selected = it == filter) { onFilter(it) } }
        }
    }
    val vehicle = model.vehicleState
    // Only the first error among history, events, notices and command history, in that order, is
    // shown.
    listOf(vehicle.historyStatus, vehicle.eventsStatus, model.noticesStatus, model.commandHistoryStatus)
        .firstNotNullOfOrNull { it.error }?.let { error -> item { ScheduleNote(error, attention = true) } }
    // The timeline merges cloud command history with the paged command history items.
    val timeline = vehicle.activityTimeline(model.cloudCommandHistory + model.commandHistory.items)
    val notices = model.notices.items
    // ALERTS leaves the timeline empty so only notices show; COMMANDS keeps command entries and,
    // below, hides notices.
    val shown = when (filter) {
        ActivityFilter.ALL -> timeline
        ActivityFilter.COMMANDS -> timeline.filter { it.kind == ActivityTimelineItem.Kind.COMMAND }
        ActivityFilter.ALERTS -> emptyList()
    }
    if (filter != ActivityFilter.COMMANDS) {
        // Notice keys get a prefix so they cannot collide with timeline ids in the same
        // LazyColumn, where duplicate keys are an error.
        items(notices, key = { "notice:${it.id}" }) { notice -> NoticeRow(notice) }
    }
    items(shown, key = { it.id }) { entry -> TimelineRow(entry) }
    // The note shows when no timeline rows are shown and either the filter is COMMANDS or there
    // are no notices; e.g. ALERTS with no notices shows it.
    if (shown.isEmpty() && (filter == ActivityFilter.COMMANDS || notices.isEmpty())) item {
        ScheduleNote(
            if (listOf(vehicle.historyStatus, model.noticesStatus, model.commandHistoryStatus).any { it.loading }) "Carregando atividade…"
            else "Nenhuma atividade registrada.",
        )
    }
    item {
        Column {
            // Each source has its own button while it has a next cursor: history only under ALL,
            // notices unless COMMANDS, commands unless ALERTS; each is disabled while its own load
            // runs.
            if (filter == ActivityFilter.ALL && vehicle.historyNextCursor != null) {
                TextButton(onLoadMoreHistory, enabled = !vehicle.historyStatus.loading) { Text("Carregar mais leituras") }
            }
            if (filter != ActivityFilter.COMMANDS && model.notices.nextCursor != null) {
                TextButton(onLoadMoreNotices, enabled = !model.noticesStatus.loading) { Text("Carregar mais avisos") }
            }
            if (filter != ActivityFilter.ALERTS && model.commandHistory.nextCursor != null) {
                TextButton(onLoadMoreCommands, enabled = !model.commandHistoryStatus.loading) { Text("Carregar mais comandos") }
            }
        }
    }
}

@Composable
private fun TimelineRow(entry: ActivityTimelineItem) {
    val colors = LocalJConnectColors.current
    Column {
        Text(entry.title, fontWeight = FontWeight.Medium, color = if (entry.attention) colors.warning else colors.text)
        // Secondary line: detail, else value when not blank, then the formatted time, with nulls
        // dropped and parts joined by a middle dot.
        Text(listOfNotNull(entry.detail ?: entry.value.takeIf(String::isNotBlank), CLOUD_TIME.format(entry.observedAt)).joinToString(" · "), color = colors.muted, fontSize = 13.sp)
    }
}

@Composable
private fun NoticeRow(notice: VehicleNotice) {
    val colors = LocalJConnectColors.current
    Column {
        Text(notice.title ?: notice.category.label, fontWeight = FontWeight.Medium)
        // Notices carrying a result are described by climateNoticeResult from result, text and
        // reasonCode; the rest show their text.
        val detail = if (notice.result != null) climateNoticeResult(notice.result, notice.text, notice.reasonCode) else notice.text
        Text(listOfNotNull(detail, CLOUD_TIME.format(notice.occurredAt)).joinToString(" · "), color = colors.muted, fontSize = 13.sp)
    }
}

private fun LazyListScope.deviceItems(model: CompanionUiModel, onRevokeDevice: (String) -> Unit) {
    val vehicle = model.vehicleState
    vehicle.devicesStatus.error?.let { item { ScheduleNote(it, attention = true) } }
    item {
        SettingsGroup("Aparelhos com acesso") {
            vehicle.devices.forEachIndexed { index, device ->
                if (index > 0) SettingsDivider()
                // Remembered per deviceId, so the pending confirmation resets when the device at
                // this position changes.
                var confirm by remember(device.deviceId) { mutableStateOf(false) }
                SettingsRow(
                    if (device.current) "${device.displayName} (este celular)" else device.displayName,
                    "${device.role} · ${device.lastSeenLabel()}",
                    R.drawable.ms_smartphone,
                    enabled = !model.busy,
                ) { confirm = true }
                if (confirm) {
                    // The current phone gets an unpair wording, other devices a revoke wording
                    // naming them.
                    val label = if (device.current) "Desparear este celular" else "Revogar ${device.displayName}"
                    Row(Modifier.padding(horizontal = 12.dp)) {
                        // Hides the buttons before asking for the revoke by deviceId.
                        TextButton({ confirm = false; onRevokeDevice(device.deviceId) }) { Text(label) }
                        TextButton({ confirm = false }) { Text("Cancelar") }
                    }
                }
            }
        }
    }
}

private fun LazyListScope.centralItems(
    model: CompanionUiModel,
    onUpdateVehiclePresentation: (String) -> Unit,
    onDetail: (ProductDetail) -> Unit,
) {
    val vehicle = model.vehicleState
    item {
        val colors = LocalJConnectColors.current
        // Keyed on the saved name, so the field resets to the new name whenever the stored
        // displayName changes, e.g. after a save succeeds.
        var name by rememberSaveable(vehicle.presentation.displayName) { mutableStateOf(vehicle.presentation.displayName) }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(vehicle.presentation.displayName, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Text("${vehicle.presentation.make} ${vehicle.presentation.model} · ${vehicle.presentation.variantLabel()}", color = colors.muted)
            Text("${vehicle.presenceLabel()} · ${vehicle.freshnessLabel()}", color = colors.muted, fontSize = 14.sp)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome do carro") }, singleLine = true)
            vehicle.presentationStatus.error?.let { ScheduleNote(it, attention = true) }
            // Saving needs a non-blank name that differs from the stored one and no presentation
            // request in progress.
            ModelActionButton(
                "Salvar nome", Modifier.fillMaxWidth(),
                enabled = name.isNotBlank() && name != vehicle.presentation.displayName && !vehicle.presentationStatus.loading,
            ) { onUpdateVehiclePresentation(name) }
        }
    }
    item {
        SettingsGroup("Central") {
            SettingsRow("Leituras da central", "${vehicle.fields.size} leituras", R.drawable.ms_straighten) { onDetail(ProductDetail.LOCAL) }
            SettingsDivider()
            SettingsRow("Ajuda e diagnóstico", "${vehicle.capabilities.size} recursos", R.drawable.ms_info) { onDetail(ProductDetail.HELP) }
        }
    }
}

private fun LazyListScope.helpItems(model: CompanionUiModel, onAgentPing: () -> Unit) {
    val vehicle = model.vehicleState
    item {
        SettingsGroup("Diagnóstico") {
            val diagnostics = vehicle.diagnostics
            // Backend row falls back to the diagnostics error, then to a fixed unavailable text,
            // when no diagnostics are loaded.
            SettingsRow("Backend", diagnostics?.backendVersion ?: vehicle.diagnosticsStatus.error ?: "Indisponível", R.drawable.ms_info) {}
            SettingsDivider()
            SettingsRow("Agente da central", diagnostics?.agentVersion ?: "Versão desconhecida", R.drawable.ms_directions_car) {}
            SettingsDivider()
            SettingsRow("Este celular", model.identityFingerprint, R.drawable.ms_smartphone) {}
        }
    }
    item {
        val colors = LocalJConnectColors.current
        val ping = vehicle.agentPing
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while a ping is still running or its request is loading, so only one test
            // runs at a time.
            ModelActionButton(
                "Testar comunicação com a central", Modifier.fillMaxWidth(),
                enabled = ping?.isRunning != true && !vehicle.agentPingStatus.loading, onClick = onAgentPing,
            )
            ping?.let { Text(it.label(), fontWeight = FontWeight.Medium) }
            vehicle.agentPingStatus.error?.let { Text(it, color = colors.warning, fontSize = 14.sp) }
        }
    }
}

private fun LazyListScope.localItems(model: CompanionUiModel) {
    // Only validated fields appear, grouped into sections; with none, a single note replaces the
    // groups.
    val sections = model.vehicleState.validatedFieldSections()
    if (sections.isEmpty()) item { ScheduleNote("Nenhuma leitura validada da central.") }
    sections.forEach { section ->
        item {
            // Each VehicleFieldGroup maps to its section title.
            val title = when (section.group) {
                VehicleFieldGroup.DRIVING -> "Condução"
                VehicleFieldGroup.ENVIRONMENT -> "Ambiente"
                VehicleFieldGroup.ENERGY -> "Energia"
            }
            SettingsGroup(title) {
                section.fields.forEachIndexed { index, field ->
                    if (index > 0) SettingsDivider()
                    SettingsRow("${field.label()}: ${field.displayValue()}", field.freshnessLabel(), R.drawable.ms_straighten) {}
                }
            }
        }
    }
}

@Composable
private fun AboutContent() {
    val activity = LocalContext.current as Activity
    val colors = LocalJConnectColors.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("JConnect Companion", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // The version comes from the package manager for this app's own package.
        Text("Versão ${activity.packageManager.getPackageInfo(activity.packageName, 0).versionName}", color = colors.muted)
        ModelActionButton("Verificar atualização", Modifier.fillMaxWidth()) {
            // Runs an update check at once with the manifest and fallback locations above.
            AppUpdateCoordinator.checkNow(activity, true, UPDATE_MANIFEST_URL, UPDATE_FALLBACK_URL)
        }
    }
}

/**
 * Charging detail: charge limit segments, scheduled charging row and sheet, link to history and
 * the preferences editor.
 */
@Composable
private fun ChargingContent(api: ScheduleApi, onHistory: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Incremented by the retry action; as a key of rememberScheduleLoad it starts a fresh settings
    // load.
    var attempt by remember { mutableIntStateOf(0) }
    val loaded = rememberScheduleLoad(api, attempt) { api.settings() }
    // Reset from each new load result, then replaced locally by responses to limit and schedule
    // changes without reloading.
    var settings by remember(loaded) { mutableStateOf(loaded?.getOrNull()) }
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<BatterySchedule?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val current = settings
        // Until settings exist only the load state is shown; its retry bumps attempt.
        if (current == null) {
            ScheduleLoadState(loaded?.exceptionOrNull(), "Consultando recarga…") { attempt++ }
            return@Column
        }
        ScheduleFieldLabel("LIMITE DE CARGA")
        ScheduleSegments(chargeLimits.map { "$it %" to (it == current.targetSoc) }) { index ->
            if (!busy) scope.launch {
                busy = true
                // On success the returned settings replace the shown ones and the note comes from
                // the readback; a failure that is not an Exception becomes an
                // IllegalStateException before being turned into a message.
                scheduleResult { api.limit(chargeLimits[index]) }
                    .onSuccess { settings = it.settings; note = limitNote(it.readback) }
                    .onFailure { note = scheduleActionError(it as? Exception ?: IllegalStateException(), changingLimit = true) }
                busy = false
            }
        }
        note?.let { ScheduleNote(it) }
        ScheduleRow(
            "Recarga agendada", chargingScheduleLabel(current.batterySchedule), R.drawable.ms_schedule,
            onClick = { editing = current.batterySchedule ?: BatterySchedule(true, ScheduleTime(LocalTime.of(22, 0), (1..7).toSet()), 240) },
        )
        ScheduleRow("Recargas anteriores", "Histórico e resumo do mês", R.drawable.ms_history, onClick = onHistory)
        ChargingPreferencesEditor(api)
    }
    // draft is keyed on the initial schedule, so each opening of the sheet starts from that value.
    editing?.let { initial ->
        var draft by remember(initial) { mutableStateOf(initial) }
        ScheduleSheet(
            "Recarga agendada", { editing = null }, canSave = draft.valid,
            save = { api.batterySchedule(draft) }, saved = { settings = it.settings; note = limitNote(it.readback); editing = null },
        ) { saving ->
            ScheduleSwitch(draft.enabled, "Recarga agendada ativa", enabled = !saving) { draft = draft.copy(enabled = it) }
            ScheduleTimeEditor(draft.timing.time, !saving) { draft = draft.copy(timing = draft.timing.copy(time = it)) }
            ScheduleDays(draft.timing.weekdays, !saving) { draft = draft.copy(timing = draft.timing.copy(weekdays = it)) }
            ScheduleFieldLabel("DURAÇÃO")
            // Minus never goes below one step and plus never above the maximum; e.g. at exactly
            // one step, minus leaves it unchanged.
            ScheduleStepper(
                durationLabel(draft.durationMinutes.toLong()), "duração", !saving,
                minus = { draft = draft.copy(durationMinutes = (draft.durationMinutes - CHARGE_DURATION_STEP_MINUTES).coerceAtLeast(CHARGE_DURATION_STEP_MINUTES)) },
                plus = { draft = draft.copy(durationMinutes = (draft.durationMinutes + CHARGE_DURATION_STEP_MINUTES).coerceAtMost(CHARGE_DURATION_MAX_MINUTES)) },
            )
        }
    }
}

@Composable
private fun ChargingPreferencesEditor(api: ScheduleApi) {
    val scope = rememberCoroutineScope()
    val loaded = rememberScheduleLoad(api) { api.preferences() }
    // Nothing is drawn until preferences load successfully; a failed load also leaves the editor
    // hidden.
    val initial = loaded?.getOrNull() ?: return
    // Fields start from formatted stored values, blank when a value is null, and reset whenever a
    // new initial arrives.
    var draft by remember(initial) {
        mutableStateOf(PreferencesDraft(initial.capacityKwh?.let(::decimalLabel).orEmpty(), initial.tariffBrlPerKwh?.let(::tariffLabel).orEmpty()))
    }
    var note by remember { mutableStateOf<String?>(null) }
    ScheduleFieldLabel("BATERIA E TARIFA")
    OutlinedTextField(draft.capacity, { draft = draft.copy(capacity = it) }, Modifier.fillMaxWidth(), label = { Text("Capacidade (kWh)") }, isError = !draft.capacityValid, singleLine = true)
    OutlinedTextField(draft.tariff, { draft = draft.copy(tariff = it) }, Modifier.fillMaxWidth(), label = { Text("Tarifa (R$/kWh)") }, isError = !draft.tariffValid, singleLine = true)
    // Enabled only when the draft parses into preferences; the handler reads it again so a null
    // value sends nothing.
    ModelActionButton("Salvar preferências", Modifier.fillMaxWidth(), primary = false, enabled = draft.preferences != null) {
        val value = draft.preferences ?: return@ModelActionButton
        scope.launch {
            // Success and failure both end as a note; non-Exception failures become an
            // IllegalStateException first.
            note = scheduleResult { api.savePreferences(value) }.fold({ "Preferências salvas." }) { scheduleActionError(it as? Exception ?: IllegalStateException()) }
        }
    }
    note?.let { ScheduleNote(it) }
}

@Composable
private fun ChargingHistoryContent(api: ScheduleApi) {
    // The current month and the five before it in scheduleZone, newest first, fixed for as long as
    // this content stays composed.
    val months = remember { (0L..5L).map { YearMonth.now(scheduleZone).minusMonths(it) } }
    var month by remember { mutableStateOf(months.first()) }
    var summaryAttempt by remember { mutableIntStateOf(0) }
    // The summary reloads when the month changes or its retry bumps summaryAttempt.
    val summary = rememberScheduleLoad(api, month, summaryAttempt) { api.summary(month) }
    val sessions = remember { mutableStateListOf<ChargingSession>() }
    var cursor by remember { mutableStateOf<String?>(null) }
    var more by remember { mutableIntStateOf(0) }
    // Keyed on more, so each increment loads the next page using the cursor held at that moment;
    // the first load passes a null cursor.
    val page = rememberScheduleLoad(api, more) { api.sessions(cursor) }
    // Each successful page is appended and its nextCursor stored; a null nextCursor hides the
    // load-more button.
    LaunchedEffect(page) { page?.getOrNull()?.let { sessions += it.items; cursor = it.nextCursor } }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        ChargingHistoryMonthRow(months, month) { month = it }
        ChargingHistorySummary(summary) { summaryAttempt++ }
        ScheduleFieldLabel("RECARGAS")
        // The waiting note only shows before the first page and with no sessions yet.
        if (page == null && sessions.isEmpty()) ScheduleNote("Consultando recargas…")
        // A failed page shows an error with retry, which bumps more to request the same cursor
        // again.
        page?.exceptionOrNull()?.let { ScheduleLoadState(it, "Consultando recargas…") { more++ } }
        if (page != null && sessions.isEmpty() && page.isSuccess) ScheduleNote("Nenhuma recarga registrada.")
        // Loaded sessions are filtered to the chosen month rather than refetched, with the newest
        // month passed along to belongsTo.
        sessions.filter { it.belongsTo(month, months.first()) }.forEach { session ->
            val labels = listOf(energyEstimate(session.energyKwh), costEstimate(session.costBrl)) + session.labels().map { it.text }
            ScheduleRow(chargingSessionTime(session), labels.joinToString(" · "), R.drawable.ms_ev_station, onClick = {}) {}
        }
        // Asks for the next page by bumping more, which restarts the page load above.
        if (cursor != null) TextButton({ scope.launch { more++ } }) { Text("Carregar mais recargas") }
    }
}
