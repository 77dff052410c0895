/*
 * Bundles the listed actions, the latest receipt if there is one, and the validation state.
 */
package com.cydenia.vehicleconnect.companion

data class CloudControlState(
    val actions: List<CloudControlOption> = emptyList(),
    val last: CloudControlReceipt? = null,
    val validation: CloudValidation = CloudValidation(),
)
