/*
 * Sorts cloud fields into sections, each with a Portuguese display title.
 */
package com.cydenia.vehicleconnect.companion

enum class CloudGroup(val title: String) {
    ENERGY("Energia"),
    TYRES("Pneus"),
    OPENINGS("Portas e vidros"),
    CHARGING("Carregamento")
}
