/*
 * Passes the method, resource, body and session to the API and returns its string reply.
 */
package com.cydenia.vehicleconnect.companion

fun CompanionController.scheduleResponse(
    method: String,
    resource: String,
    body: String,
    active: CompanionDeviceSession,
): String = api.scheduleResponse(method, resource, body, active)
