/*
 * Refreshes history by merging the fetched page into the existing items. On failure it records the
 * message and leaves the items and cursor unchanged.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshActivityHistory(
    session: CompanionDeviceSession,
) {
    loadSection(
        request = { api.history(session) },
        success = { state, page ->
            val hadHistory = state.history.isNotEmpty()
            state.copy(
                history = mergeHistoryItems(state.history, page.items),
                historyNextCursor = if (hadHistory) {
                    // Once history exists, the existing cursor is kept, so a refresh does not
                    // reset paging past pages already loaded.
                    state.historyNextCursor
                } else {
                    // On first load, the page's cursor starts pagination.
                    page.nextCursor
                },
                historyStatus = SectionLoadState(),
            )
        },
        failure = { state, message ->
            state.copy(historyStatus = SectionLoadState(error = message))
        },
    )
}
