/*
 * Top-level navigation destinations, each with a Portuguese label and separate drawables for the
 * unselected and selected state; entries keep declaration order.
 */
package com.cydenia.vehicleconnect.companion

import androidx.annotation.DrawableRes

enum class ProductDestination(
    val label: String,
    @DrawableRes val icon: Int,
    @DrawableRes val selectedIcon: Int
) {
    HOME("Início", R.drawable.ms_home, R.drawable.ms_home_fill),
    CONTROLS("Controles", R.drawable.ms_tune, R.drawable.ms_tune_fill),
    ACTIVITY("Atividade", R.drawable.ms_history, R.drawable.ms_history_fill),
    ACCOUNT("Ajustes", R.drawable.ms_settings, R.drawable.ms_settings_fill)
}
