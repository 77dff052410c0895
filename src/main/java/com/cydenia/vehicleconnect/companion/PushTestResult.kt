/*
 * The three possible outcomes of a push test request.
 */
package com.cydenia.vehicleconnect.companion

enum class PushTestResult { SERVER_OFF, QUEUED, UNAVAILABLE }
