/*
 * Maps each user-facing notification toggle to the server event type keys it controls, with a
 * display group, icon and optional subtitle. One toggle can cover several keys, so reads and
 * writes go through the two helpers below.
 */
package com.cydenia.vehicleconnect.companion

import androidx.annotation.DrawableRes

enum class PushPreference(
    val group: PushPreferenceGroup,
    val title: String,
    @DrawableRes val icon: Int,
    val types: List<String>,
    val subtitle: String? = null,
) {
    LEFT_OPEN(
        PushPreferenceGroup.SECURITY,
        "Estacionou aberto",
        R.drawable.ms_lock_open,
        listOf("left_open"),
        "Destravado ou aberto por 10 min",
    ),
    ALARM(PushPreferenceGroup.SECURITY, "Alarme do carro", R.drawable.ms_campaign, listOf("alarm")),
    OPENINGS(
        PushPreferenceGroup.SECURITY,
        "Porta, travas e luzes",
        R.drawable.ms_sensor_door,
        listOf("door_open", "unlocked", "lights_on"),
        "Cada ocorrência registrada pelo carro",
    ),
    LOW_BATTERY(
        PushPreferenceGroup.CHARGING,
        "Bateria 12 V baixa",
        R.drawable.ms_battery_alert,
        listOf("low_battery_12v"),
    ),
    CHARGING_ENDED(
        PushPreferenceGroup.CHARGING,
        "Recarga concluída ou interrompida",
        R.drawable.ms_ev_station,
        listOf("charging_finished", "charging_stopped"),
    ),
    CHARGING_STARTED(
        PushPreferenceGroup.CHARGING,
        "Recarga iniciada",
        R.drawable.ms_ev_station,
        listOf("charging_started"),
    ),
    CLIMATE(
        PushPreferenceGroup.AUTOMATION,
        "Clima agendado",
        R.drawable.ms_mode_fan,
        listOf("climate_schedule"),
        "Resultado de cada execução",
    ),
    CONNECTION(
        PushPreferenceGroup.AUTOMATION,
        "Conexão com o carro pausada",
        R.drawable.ms_link,
        listOf("connection_paused"),
    );

    /**
     * Builds the update map for the server by giving every key of this toggle the same value, e.g.
     * OPENINGS with false gives door_open, unlocked and lights_on all false.
     */
    fun changes(enabled: Boolean) = types.associateWith { enabled }

    /**
     * A toggle shows as on only when every one of its keys is true, e.g. door_open true with
     * unlocked false shows OPENINGS off. A missing key also counts as off.
     */
    fun enabled(values: Map<String, Boolean>) = types.all { values[it] == true }
}
