/*
 * Checks a batch of comfort settings: at most three, no repeated action, only known actions with
 * finite values, and no seat both heated and ventilated.
 */
package br.com.cydenia.jconnect.protocol

object ComfortPreferences {
    val actions = setOf(
        "climate_temperature",
        "seat_heat_left",
        "seat_heat_right",
        "seat_vent_left",
        "seat_vent_right",
    )

    fun valid(settings: List<ComfortPreference>): Boolean {
        return if (settings.size > 3) false
        else if (settings.map { it.action }.distinct().size != settings.size) false
        else if (!settings.all { it.action in actions && it.value.isFinite() }) false
        else if (settings.any {
                // Temperature must be 10 to 35 in half steps: 21.5*2=43 passes, but 21.3*2=42.6
                // fails. Seat levels must be whole numbers from 0 to 3.
                if (it.action == "climate_temperature") it.value !in 10.0..35.0 || it.value * 2 % 1 != 0.0
                else it.value !in 0.0..3.0 || it.value % 1 != 0.0
            }
        ) false else ("left" to "right").let { (left, right) ->
            // Heating and ventilation of the same seat are mutually exclusive
            !((settings.any { it.action == "seat_heat_$left" } && settings.any { it.action == "seat_vent_$left" }) ||
                (settings.any { it.action == "seat_heat_$right" } && settings.any { it.action == "seat_vent_$right" }))
        }
    }
}
