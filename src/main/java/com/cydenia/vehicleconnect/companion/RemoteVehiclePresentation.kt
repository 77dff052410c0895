/*
 * Holds the names and asset key used to present one vehicle and turns its variant code into a
 * display label; DEFAULT is a preset instance.
 */
package com.cydenia.vehicleconnect.companion

data class RemoteVehiclePresentation(
    val displayName: String,
    val make: String,
    val model: String,
    val variant: String,
    val color: String,
    val assetKey: String
) {
    fun variantLabel(): String {
        // Any variant other than SHS_PHEV only has underscores replaced by spaces, so "A_B"
        // becomes "A B".
        return when (variant) {
            "SHS_PHEV" -> "SHS • Plug-in Hybrid"
            else -> variant.replace('_', ' ')
        }
    }

    companion object {
        val DEFAULT = RemoteVehiclePresentation(
            displayName = "Meu J7",
            make = "JAECOO",
            model = "J7",
            variant = "SHS_PHEV",
            color = "WHITE",
            assetKey = "jaecoo_j7_shs_white"
        )
    }
}
