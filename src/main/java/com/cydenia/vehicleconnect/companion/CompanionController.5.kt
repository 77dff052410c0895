package com.cydenia.vehicleconnect.companion

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CompanionController(
    private val scope: CoroutineScope,
    private val api: CompanionApi
) {
    private var deviceSession: CompanionDeviceSession? = null

    private var locationJob: Job? = null
    private var locationChanging = false

    private var noticesJob: Job? = null

    private var replacingConnection = false
    private var presentationEpoch = 0L

    private fun loadNotices(cursor: String?) {
        val session = deviceSession ?: return
        // Only one notices load runs at a time. A request made while one is active is dropped, not
        // queued.
        if (replacingConnection || noticesJob?.isActive == true) return
        // Captured so that a reply arriving after the presentation changes is ignored.
        val epoch = presentationEpoch
        setState(state.copy(noticesLoad = SectionLoadState(true)))
        noticesJob = scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadNoticesPage(session, cursor) } }
                .onSuccess { notices ->
                    if (epoch != presentationEpoch) return@launch
                    // A cursor means a further page: append it and drop notices already shown.
                    val merged = if (cursor == null) {
                        notices.items
                    } else {
                        (state.notices.items + notices.items).distinctBy { it.id }
                    }
                    setState(state.copy(
                        notices = notices.copy(items = merged),
                        noticesLoad = SectionLoadState()
                    ))
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // A revoked-access error clears the presentation instead of showing the
                    // notices message.
                    if (epoch != presentationEpoch || clearRevokedPresentation(error)) return@launch
                    setState(state.copy(
                        noticesLoad = SectionLoadState(error = "Não foi possível consultar os avisos.")
                    ))
                }
        }
    }

    fun loadLocation() = requestLocation()

    fun changeLocation(enabled: Boolean) = requestLocation(enabled)

    private fun requestLocation(enabled: Boolean? = null) {
        val session = deviceSession ?: return
        // A plain read is skipped while any location request runs, but a change cancels a running
        // read. A second change is refused until the first settles.
        if (replacingConnection || locationChanging || enabled == null && locationJob?.isActive == true) return
        locationJob?.cancel()
        val epoch = presentationEpoch
        locationChanging = enabled != null
        setState(state.copy(locationLoad = SectionLoadState(true)))
        locationJob = scope.launch {
            // runCatching also catches cancellation. The failure branch rethrows it, so a
            // cancelled read shows no error.
            runCatching { if (enabled == null) api.getLocation(session) else api.setLocation(session, enabled) }
                .onSuccess { location ->
                    if (epoch != presentationEpoch) return@launch
                    locationChanging = false
                    setState(state.copy(locationLoad = SectionLoadState(), location = location))
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    if (epoch != presentationEpoch) return@launch
                    // This is cleared before the revocation check so that a revoked error still
                    // frees later changes.
                    locationChanging = false
                    if (clearRevokedPresentation(error)) return@launch
                    setState(state.copy(locationLoad = SectionLoadState(error = "A localização não respondeu.")))
                }
        }
    }

    fun loadAccountData() {
        val session = deviceSession ?: return
        scope.launch {
            refreshAccountSections(session)
        }
    }

    companion object

}
