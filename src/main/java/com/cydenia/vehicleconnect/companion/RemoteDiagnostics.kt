/*
 * Groups versions, ingest time, retention days and field diagnostics; only backendVersion and
 * fields are non-null.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class RemoteDiagnostics(
    val backendVersion: String,
    val agentVersion: String?,
    val lastIngestedAt: Instant?,
    val historyRetentionDays: Int?,
    val fields: List<RemoteDiagnosticField>,
)
