/*
 * Fetches one notices page from the API, passing the cursor through unchanged.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.requestNotices(
    session: CompanionDeviceSession,
    cursor: String?,
): NoticePage = api.notices(session, cursor)
