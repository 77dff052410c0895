/*
 * Pairs one group with the cloud values listed under it.
 */
package com.cydenia.vehicleconnect.companion

data class CloudSection(val group: CloudGroup, val values: List<CloudValue>)
