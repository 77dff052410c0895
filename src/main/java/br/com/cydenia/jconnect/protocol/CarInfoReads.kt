/*
 * Holds the fixed list of readings to request and turns each raw reply into a CarInfoRead. Decode
 * checks the query, event id, null flag and payload in order. The first failing check sets the
 * error, and values are kept only when every check passes.
 */
package br.com.cydenia.jconnect.protocol

object CarInfoReads {
    val queries = listOf(
        CarInfoQuery("soc", 327682, 0),
        CarInfoQuery("driver_door", 327684, 15),
        CarInfoQuery("passenger_door", 327684, 16),
        CarInfoQuery("rear_left_door", 327684, 17),
        CarInfoQuery("rear_right_door", 327684, 18),
        CarInfoQuery("tailgate", 327684, 19),
        CarInfoQuery("fuel", 327684, 68),
        CarInfoQuery("odometer", 327684, 71),
        CarInfoQuery("range", 327684, 72),
        CarInfoQuery("electric_range", 327684, 120),
        CarInfoQuery("tyres", 327684, 140),
        CarInfoQuery("charging_state", 327684, 196),
        CarInfoQuery("charging_connected", 327684, 201),
        CarInfoQuery("charging_remaining", 327684, 202),
        CarInfoQuery("battery_current", 327684, 204),
        CarInfoQuery("battery_voltage", 327684, 205),
    )

    fun decode(query: CarInfoQuery, eventId: Int, isNull: Boolean?, raw: Any?): CarInfoRead {
        val error = when {
            // Membership uses data class equality, so a copy with any field changed is unknown.
            // The reply's event id must equal the query's module.
            query !in queries || eventId != query.module -> "event_mismatch"
            isNull == true -> "read_unavailable"
            isNull == null -> "field_missing"
            // A null payload whose null flag is false still counts as missing. Any other
            // non-IntArray payload is the wrong type.
            raw !is IntArray -> if (raw == null) "field_missing" else "unexpected_type"
            // Accepts 1 to 32 ints, so an empty array also fails as unexpected_type.
            raw.isEmpty() || raw.size > 32 -> "unexpected_type"
            else -> null
        }
        return CarInfoRead(
            name = query.name,
            module = query.module,
            command = query.command,
            values = if (error == null) (raw as IntArray).toList() else emptyList(),
            error = error,
        )
    }
}
