/*
 * Turns cloud readings into the Portuguese text shown on the home screen: how old the data is, the
 * lock state, open doors and windows, and tyre pressure. Each function reads only its arguments,
 * matches on CloudDatum subtypes and ignores any other type. homeOpenings and homeTyres share
 * wheelPositions, whose insertion order sets the order in which windows and tyres are checked.
 */
package com.cydenia.vehicleconnect.companion

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant

fun homeFreshness(observedAt: Instant?, now: Instant): HomeFreshness {
    if (observedAt == null) return HomeFreshness("Sem dados disponíveis", stale = true)
    // The age is clamped at zero, so a timestamp later than now reads as "Atualizado agora" and
    // never as a negative age.
    val age = Duration.between(observedAt, now).coerceAtLeast(Duration.ZERO)
    val label = "Atualizado há ${age.toMinutes()} min"
    // The data counts as stale only past 15 minutes: an age of 15:30 shows 15 min and is stale,
    // while 14:59 shows 14 min and is fresh.
    return HomeFreshness(if (age.toMinutes() == 0L) "Atualizado agora" else label, age > Duration.ofMinutes(15))
}

fun homeLock(reading: CloudDatum?): HomeLock = when ((reading as? CloudDatum.Text)?.value) {
    "locked" -> HomeLock("Trancado", "unlock", "Destravar")
    "unlocked" -> HomeLock("Destravado", "lock", "Travar")
    else -> HomeLock("Travas indisponíveis", null, "Travar")
}

fun homeOpenings(readings: Map<String, CloudValue>): String {
    val labels = mapOf(
        "vehicle.doors.front_left.open" to "Porta do motorista aberta",
        "vehicle.doors.front_right.open" to "Porta dianteira direita aberta",
        "vehicle.doors.rear_left.open" to "Porta traseira esquerda aberta",
        "vehicle.doors.rear_right.open" to "Porta traseira direita aberta",
        "vehicle.doors.tailgate.open" to "Porta-malas aberto",
        "vehicle.sunroof.state" to "Teto solar aberto",
        ) + wheelPositions.map { (slot, position) -> "vehicle.windows.$slot.state" to "Vidro $position aberto" }
    // known counts every sensor that reported a boolean or text value, open or closed, so that
    // "Tudo fechado" needs all 10 labels to have reported.
    var known = 0
    val open = labels.mapNotNull { (id, label) ->
        when (val datum = readings[id]?.datum) {
            is CloudDatum.BooleanValue -> {
                known++
                label.takeIf { datum.value }
            }
            is CloudDatum.Text -> {
                known++
                when (datum.value) {
                    "open" -> label
                    "tilted" -> "Teto solar inclinado"
                    "vent" -> label.replace(" aberto", " em ventilação")
                    else -> null
                }
            }
            else -> null
        }
    }
    // For example, one open door shows that door's label, two show "2 aberturas", and 10 closed
    // readings out of 10 show "Tudo fechado".
    return when {
        open.size > 1 -> "${open.size} aberturas"
        open.size == 1 -> open.single()
        known == labels.size -> "Tudo fechado"
        known > 0 -> "Leituras parciais"
        else -> "Sem leituras disponíveis"
    }
}

fun homeTyres(readings: Map<String, CloudValue>, referenceKpa: Int?): String {
    val pressures = wheelPositions.mapNotNull { (slot, position) ->
        (readings["vehicle.tyres.$slot.pressure"]?.datum as? CloudDatum.Number)?.value
            ?.takeIf { it.signum() > 0 }?.let { position to it }
    }
    // Zero and negative pressures were dropped above, so this is the smallest positive reading.
    val lowest = pressures.minByOrNull { it.second } ?: return "Sem leituras disponíveis"
    if (referenceKpa != null && lowest.second < BigDecimal.valueOf(referenceKpa.toLong())) {
        return "Confira o pneu ${lowest.first}"
    }
    return if (pressures.size < wheelPositions.size) "Leituras parciais" else "4 pressões disponíveis"
}

private val wheelPositions = linkedMapOf(
    "front_left" to "dianteiro esquerdo",
    "front_right" to "dianteiro direito",
    "rear_left" to "traseiro esquerdo",
    "rear_right" to "traseiro direito",
)
