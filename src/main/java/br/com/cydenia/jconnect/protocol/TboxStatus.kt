/*
 * Checks a status reply in order: event id, presence, Int type, then the range -1..16. It returns
 * the first failing error, or the value as a Long.
 */
package br.com.cydenia.jconnect.protocol

object TboxStatus {
    const val EVENT_ID = 720897

    fun decode(eventId: Int, hasStatus: Boolean, status: Any?): TboxRead = when {
        eventId != EVENT_ID -> TboxRead(error = "event_mismatch")
        !hasStatus -> TboxRead(error = "field_missing")
        status !is Int -> TboxRead(error = "unexpected_type")
        status !in -1..16 -> TboxRead(error = "unmapped_value")
        else -> TboxRead(value = status.toLong())
    }
}
