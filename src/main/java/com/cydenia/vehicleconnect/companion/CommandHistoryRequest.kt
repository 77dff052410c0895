/*
 * Fetches one command-history page from the API, passing the cursor through unchanged.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.requestCommandHistory(
    session: CompanionDeviceSession,
    cursor: String?,
): CommandHistoryPage = api.commandHistory(session, cursor)
