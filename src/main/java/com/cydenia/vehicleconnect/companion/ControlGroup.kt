/*
 * Sorts vehicle control action names into labelled, iconed groups by a per-group name rule. Both
 * forAction and the tile builder depend on matches, so an action belongs to the first group in
 * declaration order that accepts it.
 */
package com.cydenia.vehicleconnect.companion

import androidx.annotation.DrawableRes

enum class ControlGroup(val label: String, @param:DrawableRes val icon: Int, private val prefix: String) {
    LOCKS("Travas", R.drawable.ms_lock, "lock"),
    CLIMATE("Clima", R.drawable.ms_mode_fan, "climate_"),
    TAILGATE("Porta-malas", R.drawable.ms_luggage, "tailgate_"),
    WINDOWS("Vidros", R.drawable.ms_sensor_window, "windows_"),
    SUNROOF("Teto solar", R.drawable.ms_sunny, "sunroof_"),
    DEFROST("Desembaçador", R.drawable.ms_heat, "defrost_"),
    SEATS("Bancos", R.drawable.ms_airline_seat_recline_normal, "seat_"),
    FIND("Localizar", R.drawable.ms_campaign, "find_car"),
    CHARGING("Parar recarga", R.drawable.ms_ev_station, "stop_charging");

    /**
     * LOCKS compares whole names because "unlock" does not start with "lock", and a prefix test
     * would also accept longer names such as "lockdown".
     */
    fun matches(action: String): Boolean =
        if (this == LOCKS) action == "lock" || action == "unlock" else action.startsWith(prefix)

    companion object {
        // Throws NoSuchElementException when no group accepts the action.
        fun forAction(action: String): ControlGroup = entries.first { it.matches(action) }
    }
}
