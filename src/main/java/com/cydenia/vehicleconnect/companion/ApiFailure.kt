/*
 * An exception that carries a numeric status and a code string with its message.
 */
package com.cydenia.vehicleconnect.companion

class ApiFailure(
    val status: Int,
    val code: String,
    override val message: String,
) : Exception(message)
