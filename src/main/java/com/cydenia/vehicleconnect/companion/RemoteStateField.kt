/*
 * Holds one remote reading of a vehicle or phone field and turns its raw key and value into
 * Portuguese labels and display text. The instance methods pass their own data to the companion
 * functions, so callers can also format a raw key and value without building an object. Freshness
 * and timestamps are shown in UTC, with the day and month but no year.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * All values arrive as strings and are matched by exact text; quality and capability are carried
 * but not read by any method here.
 */
data class RemoteStateField(
    val field: String,
    val value: String,
    val unit: String?,
    val sampledAt: Instant,
    val receivedAt: Instant,
    val quality: String,
    val freshness: String,
    val capability: String,
) {
    fun label(): String = labelFor(field)

    fun displayValue(): String = displayValueFor(field, value, unit)

    /**
     * Only "fresh" and "stale" get their own words; any other value, including an empty or unknown
     * one, is shown as "Expirado".
     */
    fun freshnessLabel(): String {
        val state = when (freshness) {
            "fresh" -> "Atual"
            "stale" -> "Desatualizado"
            else -> "Expirado"
        }
        // Uses sampledAt rather than receivedAt, so the label shows when the value was measured,
        // e.g. "Atual • 05/03 14:07 UTC".
        return "$state • ${FIELD_TIMESTAMP_FORMAT.format(sampledAt)}"
    }

    companion object {
        /**
         * The zone must be set because an Instant has no calendar fields, and formatting it
         * without a zone throws.
         */
        val FIELD_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("dd/MM HH:mm 'UTC'").withZone(ZoneOffset.UTC)

        /**
         * An unknown key falls back to the raw key, so a field added later still shows, just
         * untranslated.
         */
        fun labelFor(field: String): String = when (field) {
            "android.os.api_level" -> "API do Android"
            "android.os.release" -> "Versão do Android"
            "android.network.connected" -> "Internet"
            "android.network.transport" -> "Transporte"
            "vehicle.oem.tsp.status" -> "TSP"
            "vehicle.oem.tsp.region" -> "Região TSP"
            "vehicle.oem.tsp.country_code" -> "Código regional TSP"
            "vehicle.oem.tsp.regional_descriptor" -> "Contrato regional TSP"
            "vehicle.oem.carlan.status" -> "CarLan"
            "vehicle.oem.carinfo.status" -> "CarInfo"
            "vehicle.oem.package.tsp_platform.version" -> "Versão TSP Platform"
            "vehicle.oem.carlan.descriptor" -> "Contrato CarLan"
            "vehicle.oem.package.carlan.version" -> "Versão CarLan"
            "vehicle.oem.carinfo.descriptor" -> "Contrato CarInfo"
            "vehicle.oem.package.carinfo.version" -> "Versão CarInfo"
            "vehicle.oem.tsp.descriptor" -> "Contrato TSP"
            "vehicle.oem.package.svtsp.version" -> "Versão SVTsp"
            "vehicle.oem.package.tboxinfo.version" -> "Versão TBoxInfo"
            "vehicle.info.make" -> "Marca informada"
            "vehicle.info.model" -> "Modelo informado"
            "vehicle.info.model_year" -> "Ano informado"
            "vehicle.ignition.state" -> "Ignição"
            "vehicle.transmission.gear_current" -> "Marcha atual"
            "vehicle.transmission.gear_selected" -> "Marcha selecionada"
            "vehicle.body.exterior_dimensions" -> "Dimensões externas"
            "vehicle.parking_brake.on" -> "Freio de estacionamento"
            "vehicle.energy.fuel_type" -> "Tipo de combustível"
            "vehicle.energy.fuel_capacity" -> "Capacidade de combustível"
            "vehicle.tbox.connection_status" -> "Conexão T-Box"
            "vehicle.energy.charge_port_open" -> "Porta de carga"
            "vehicle.energy.charge_port_connected" -> "Cabo de carga"
            "vehicle.energy.ev_connector_type" -> "Conector de carga"
            "vehicle.energy.fuel_door_open" -> "Portinhola de combustível"
            "vehicle.energy.ev_port_location" -> "Local da porta de carga"
            "vehicle.energy.ev_port_locations" -> "Portas de carga informadas"
            "vehicle.energy.fuel_door_location" -> "Local da tampa de combustível"
            "vehicle.energy.ev_battery_capacity" -> "Capacidade nominal da bateria"
            "vehicle.environment.night_mode" -> "Modo noturno"
            "vehicle.environment.outside_temperature" -> "Temperatura externa"
            "vehicle.driver.seat" -> "Posição do motorista"
            else -> field
        }

        /**
         * The field key picks the case first. Most mapped cases pass an unrecognised value through
         * unchanged, but the network transport, TSP region, CarInfo/CarLan/TSP status and T-Box
         * cases replace it with a fixed fallback text. The unit is read only in the generic
         * branch.
         */
        fun displayValueFor(field: String, value: String, unit: String?): String = when (field) {
            "android.network.connected" -> if (value == "true") "Disponível" else "Indisponível"
            "android.network.transport" -> when (value) {
                "wifi" -> "Wi-Fi"
                "cellular" -> "Celular"
                "ethernet" -> "Ethernet"
                "vpn" -> "VPN"
                "none" -> "Sem conexão"
                else -> "Outro"
            }
            "vehicle.oem.tsp.status", "vehicle.oem.carlan.status", "vehicle.oem.carinfo.status" -> {
                // Anything other than the two known words, including an empty value, is reported
                // as a read error.
                if (value == "available") "Disponível" else if (value == "unavailable") "Indisponível" else "Erro de leitura"
            }
            "vehicle.oem.tsp.region" -> when (value) {
                "brazil" -> "Brasil"
                "unavailable" -> "Indisponível"
                else -> "Outra"
            }
            "vehicle.energy.fuel_type" -> if (value == "gasoline_unleaded") "Gasolina sem chumbo" else value
            "vehicle.energy.ev_connector_type" -> if (value == "iec_type_1_ac") "IEC Type 1 AC" else value
            "vehicle.energy.charge_port_connected", "vehicle.energy.charge_port_open", "vehicle.energy.fuel_door_open", "vehicle.parking_brake.on", "vehicle.environment.night_mode" -> {
                // Only the exact lowercase "true" counts as yes; "TRUE", "1" or an empty value all
                // show "Não".
                if (value == "true") "Sim" else "Não"
            }
            "vehicle.tbox.connection_status" -> when (value) {
                "connected" -> "Conectada"
                "disconnected" -> "Desconectada"
                else -> "Leitura indisponível"
            }
            "vehicle.energy.ev_port_location", "vehicle.energy.fuel_door_location" -> when (value) {
                "front_left" -> "Dianteira esquerda"
                "rear_left" -> "Traseira esquerda"
                else -> value
            }
            "vehicle.energy.ev_port_locations" -> if (value == "front_left,rear_left") {
                "Dianteira esquerda e traseira esquerda"
            } else value
            "vehicle.driver.seat" -> if (value == "row_1_left") "Primeira fileira, lado esquerdo" else value
            "vehicle.body.exterior_dimensions" -> if (value == "not_reported") "Não informado" else "$value mm"
            "vehicle.environment.outside_temperature" -> "$value °C"
            // Generic fields: append the unit suffix, if any
            else -> when (unit) {
                // A null unit or "year" gives the bare value (e.g. "2021"), "liter" gives "40 L",
                // and any other unit is appended after a space, e.g. "120 km".
                null -> value
                "year" -> value
                "liter" -> "$value L"
                else -> "$value $unit"
            }
        }
    }
}
