package com.cydenia.vehicleconnect.companion

import androidx.annotation.DrawableRes

/**
 * Labels are shown to the user as written; a null command means nothing can be sent remotely.
 */
enum class OpenVehicleAction(val label: String, val command: String?, @param:DrawableRes val icon: Int) {
    LOCK("Travar agora", "lock", R.drawable.ms_lock_open),
    WINDOWS("Fechar vidros", "windows_close", R.drawable.ms_sensor_window),
    SUNROOF("Fechar teto", "sunroof_close", R.drawable.ms_sunny),
    TAILGATE("Fechar porta-malas", "tailgate_close", R.drawable.ms_luggage),
    /** Has no remote command; the door has to be closed at the car. */
    DOOR("Feche a porta no carro", null, R.drawable.ms_sensor_door),
}
