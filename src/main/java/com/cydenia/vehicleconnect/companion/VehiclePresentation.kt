/*
 * Picks and orders the vehicle fields shown on screen and builds the activity timeline. A single
 * group map fixes which fields count as validated and in what order they appear, and the timeline
 * admits history readings only for those names. Readings, connectivity events and command receipts
 * become ActivityTimelineItem entries with prefixed ids, then are merged newest first.
 */
package com.cydenia.vehicleconnect.companion

enum class VehicleFieldGroup { DRIVING, ENVIRONMENT, ENERGY }

data class VehicleFieldSection(val group: VehicleFieldGroup, val fields: List<RemoteStateField>)

/**
 * linkedMapOf keeps insertion order, so sections come out driving, environment, energy, each field
 * in listed order.
 */
private val VEHICLE_FIELDS_BY_GROUP = linkedMapOf(
    VehicleFieldGroup.DRIVING to listOf(
        "vehicle.transmission.gear_selected",
        "vehicle.transmission.gear_current",
        "vehicle.ignition.state",
        "vehicle.parking_brake.on"
    ),
    VehicleFieldGroup.ENVIRONMENT to listOf(
        "vehicle.environment.outside_temperature",
        "vehicle.environment.night_mode"
    ),
    VehicleFieldGroup.ENERGY to listOf(
        "vehicle.energy.fuel_door_open",
        "vehicle.energy.charge_port_open",
        "vehicle.energy.charge_port_connected"
    )
)

// Fonte única para o registro semântico da linha do tempo.
val validatedVehicleFieldNames: Set<String> = VEHICLE_FIELDS_BY_GROUP.values.flatten().toSet()

/**
 * A group with none of its fields present is dropped; if several fields share a name, only the
 * first is used.
 */
fun VehicleState.validatedFieldSections(): List<VehicleFieldSection> =
    VEHICLE_FIELDS_BY_GROUP.mapNotNull { (group, names) ->
        names.mapNotNull { name -> fields.firstOrNull { it.field == name } }
            .takeIf(List<RemoteStateField>::isNotEmpty)
            ?.let { VehicleFieldSection(group, it) }
    }

fun VehicleState.validatedFields(): List<RemoteStateField> =
    validatedFieldSections().flatMap(VehicleFieldSection::fields)

fun VehicleState.quickFields(): List<RemoteStateField> {
    val order = listOf(
        "vehicle.ignition.state",
        "vehicle.transmission.gear_selected",
        "vehicle.parking_brake.on",
        "vehicle.environment.outside_temperature"
    )
    // Absent fields are skipped, so fewer than four may return, always in this order.
    return order.mapNotNull { name -> fields.firstOrNull { it.field == name } }.take(4)
}

fun VehicleState.activityTimeline(commands: List<CloudControlReceipt> = emptyList()): List<ActivityTimelineItem> {
    // Only history entries whose field is in the grouped names become readings.
    val readings = history
        .filter { it.field in validatedVehicleFieldNames }
        .map {
            ActivityTimelineItem(
                id = "reading:${it.sampleId}",
                title = it.label(),
                value = it.displayValue(),
                observedAt = it.sampledAt,
                kind = ActivityTimelineItem.Kind.READING
            )
        }
    val connections = connectivityEvents.map { event ->
        ActivityTimelineItem(
            id = "connection:${event.eventId}",
            title = event.label(),
            value = if (event.type == "connectivity_restored") "Online" else "Offline",
            observedAt = event.observedAt,
            kind = ActivityTimelineItem.Kind.CONNECTION
        )
    }
    val commandItems = commands.mapNotNull { receipt ->
        val issuedAt = receipt.issuedAt ?: receipt.at ?: return@mapNotNull null
        ActivityTimelineItem(
            id = "command:${receipt.id}",
            title = CONTROL_LABELS.getValue(receipt.action),
            value = when (receipt.status) {
                "accepted" -> "Aceito pelo carro · aguardando confirmação"
                "unconfirmed" -> UNCONFIRMED_CONTROL
                else -> receipt.message
            },
            observedAt = issuedAt,
            kind = ActivityTimelineItem.Kind.COMMAND,
            action = receipt.action,
            attention = receipt.status in setOf("unconfirmed", "rejected", "expired", "cancelled")
        )
    }
    // The sort is stable, so items with equal times keep readings before connections before
    // commands.
    return (readings + connections + commandItems).sortedByDescending { it.observedAt }
}
