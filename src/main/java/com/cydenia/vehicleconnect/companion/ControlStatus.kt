package com.cydenia.vehicleconnect.companion

/**
 * Receipt statuses (CloudControlReceipt.status) that a comfort-profile row names.
 */
object ControlStatus {
    const val Sending = "sent"
    const val Accepted = "accepted"
    const val Timeout = "unconfirmed"
    const val Error = "rejected"
}
