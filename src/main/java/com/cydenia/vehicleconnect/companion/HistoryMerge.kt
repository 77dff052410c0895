/*
 * Merges history lists newest first, keeping one item per sample id.
 */
@file:JvmName("CompanionControllerKt")

package com.cydenia.vehicleconnect.companion

val HISTORY_ORDER = compareByDescending<RemoteHistoryItem> { it.sampledAt }.thenByDescending { it.sampleId }

/**
 * When a sampleId repeats, associateBy keeps the incoming item.
 */
fun mergeHistoryItems(
    existing: List<RemoteHistoryItem>,
    incoming: List<RemoteHistoryItem>,
): List<RemoteHistoryItem> = (existing + incoming)
    .associateBy { it.sampleId }
    .values
    .sortedWith(HISTORY_ORDER)
