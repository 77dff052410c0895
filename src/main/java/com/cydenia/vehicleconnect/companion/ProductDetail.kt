/*
 * Detail screens, each with its Portuguese title.
 */
package com.cydenia.vehicleconnect.companion

enum class ProductDetail(val title: String) {
    LOCATION("Onde está o carro"),
    STATUS("Estado do carro"),
    LOCAL("Leituras da central"),
    HELP("Ajuda e diagnóstico"),
    CENTRAL("Central do carro"),
    UNITS("Unidades"),
    NOTICES("Avisos"),
    DEVICES("Aparelhos"),
    ABOUT("Sobre o app"),
    CHARGING("Bateria e recarga"),
    CHARGING_HISTORY("Recargas"),
    CLIMATE_SCHEDULE("Clima agendado");

    /**
     * Only the charging, charging history and climate schedule screens count, so a new schedule
     * screen must be added here.
     */
    val isScheduleDetail: Boolean
        get() = this == CHARGING || this == CHARGING_HISTORY || this == CLIMATE_SCHEDULE
}
