/*
 * Display sections for push toggles, each with its Portuguese heading.
 */
package com.cydenia.vehicleconnect.companion

enum class PushPreferenceGroup(val title: String) {
    SECURITY("Segurança"),
    CHARGING("Bateria e recarga"),
    AUTOMATION("Automação e conexão"),
}
