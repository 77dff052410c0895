/*
 * Invokes the request block directly and returns its result, so any exception it throws
 * propagates.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun <T> runSectionRequest(request: () -> T): T = request()
