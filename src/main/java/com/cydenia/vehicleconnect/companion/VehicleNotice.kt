package com.cydenia.vehicleconnect.companion

import java.time.Instant

/**
 * One notice of the vehicle; fromCloud is true for notices that came from the CarLinko cloud.
 */
data class VehicleNotice(
    val id: String,
    val category: NoticeCategory,
    val fromCloud: Boolean,
    val title: String?,
    val text: String?,
    val occurredAt: Instant,
    val result: String?,
    val reasonCode: String?,
)
