/*
 * Fetches one remote history page, passing the session and cursor to api.history.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.requestRemoteHistory(
    session: CompanionDeviceSession,
    cursor: String?,
): RemoteHistoryPage = api.history(session, cursor)
