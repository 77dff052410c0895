/*
 * Reads a ping's status again by the command ID that current() returns.
 */
package com.cydenia.vehicleconnect.companion

fun CompanionController.refreshAgentPingStatus(
    session: CompanionDeviceSession,
    current: () -> RemoteAgentPing,
): RemoteAgentPing =
    api.agentPingStatus(session, current().commandId)
