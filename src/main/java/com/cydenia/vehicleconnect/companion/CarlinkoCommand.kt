package com.cydenia.vehicleconnect.companion

/**
 * Credentials default to empty strings and region to "sam"; choice is optional.
 */
class CarlinkoCommand(
    val action: String,
    val email: String = "",
    val password: String = "",
    val region: String = "sam",
    val choice: String? = null,
) {
    companion object {
        /**
         * The connection screen's sync action: a plain refresh of the connection state.
         */
        val SyncNow = CarlinkoCommand("refresh")
    }
}
