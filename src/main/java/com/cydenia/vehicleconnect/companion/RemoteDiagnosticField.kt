/*
 * Records one diagnostic field with its freshness and quality strings and sample time.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class RemoteDiagnosticField(
    val field: String,
    val freshness: String,
    val quality: String,
    val sampledAt: Instant,
)
