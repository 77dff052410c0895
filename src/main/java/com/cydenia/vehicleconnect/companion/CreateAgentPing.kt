/*
 * Asks the API to create a remote agent ping for the session.
 */
package com.cydenia.vehicleconnect.companion

fun CompanionController.createAgentPing(
    session: CompanionDeviceSession,
): RemoteAgentPing = api.createAgentPing(session)
