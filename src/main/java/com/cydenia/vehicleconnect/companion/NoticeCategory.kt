/*
 * Each car notice category carries a string key, a drawable icon and a Portuguese display label.
 */
package com.cydenia.vehicleconnect.companion

enum class NoticeCategory(
    val key: String,
    val icon: Int,
    val label: String,
) {
    /**
     * A key is not always the lowercased constant name: LOW_BATTERY's key is "low_battery_12v".
     */
    DOOR_OPEN("door_open", R.drawable.ms_sensor_door, "Porta aberta"),
    /**
     * Shares the ms_lock_open icon with LEFT_OPEN, so the two differ only by key and label.
     */
    UNLOCKED("unlocked", R.drawable.ms_lock_open, "Carro destravado"),
    LIGHTS_ON("lights_on", R.drawable.ms_sunny, "Luzes acesas"),
    ALARM("alarm", R.drawable.ms_campaign, "Alarme do carro"),
    LOW_BATTERY("low_battery_12v", R.drawable.ms_battery_alert, "Bateria 12 V baixa"),
    /**
     * All three charging entries share the ms_ev_station icon.
     */
    CHARGING_STARTED("charging_started", R.drawable.ms_ev_station, "Recarga iniciada"),
    CHARGING_FINISHED("charging_finished", R.drawable.ms_ev_station, "Recarga concluída"),
    CHARGING_STOPPED("charging_stopped", R.drawable.ms_ev_station, "Recarga interrompida"),
    /**
     * OTHER comes before LEFT_OPEN and CLIMATE_SCHEDULE, so it is not the last entry by ordinal.
     */
    OTHER("other", R.drawable.ms_notifications, "Aviso do carro"),
    LEFT_OPEN("left_open", R.drawable.ms_lock_open, "Carro permaneceu aberto"),
    CLIMATE_SCHEDULE("climate_schedule", R.drawable.ms_mode_fan, "Clima agendado"),
}
