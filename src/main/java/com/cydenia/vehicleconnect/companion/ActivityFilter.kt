/*
 * Activity filter choices, each with its Portuguese display label.
 */
package com.cydenia.vehicleconnect.companion

enum class ActivityFilter(val label: String) {
    ALL("Tudo"),
    COMMANDS("Comandos"),
    ALERTS("Alertas"),
}
