/*
 * Checks CarInfoReads and TboxStatus decoding, the BoundedReadExecutor's single slot and the
 * ComfortPreferences rules with plain JUnit. Decode tests pass an event id, a null flag and a raw
 * value, then assert the error name or the whole read that comes back.
 */
package br.com.cydenia.jconnect.protocol

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    private val soc = CarInfoReads.queries.first { it.name == "soc" }

    /**
     * Returns only the error name, so each assertion shows which check failed first; the query
     * defaults to soc.
     */
    private fun error(eventId: Int, isNull: Boolean?, raw: Any?, query: CarInfoQuery = soc) =
        CarInfoReads.decode(query, eventId, isNull, raw).error

    @Test
    fun decodeReportsTheFirstFailingCheckInOrder() {
        // An event mismatch wins over a null read and a wrong type; an unknown query is a mismatch too.
        assertEquals("event_mismatch", error(soc.module + 1, true, "x"))
        // soc copied with command 99 is not among the listed queries, so it counts as a mismatch
        // even though the event id matches.
        assertEquals("event_mismatch", error(soc.module, false, intArrayOf(1), soc.copy(command = 99)))
        assertEquals("read_unavailable", error(soc.module, true, "x"))
        // A null flag counts as a missing field even when a value is present.
        assertEquals("field_missing", error(soc.module, null, intArrayOf(1)))
        // A null raw is field_missing even when the read says it is not null.
        assertEquals("field_missing", error(soc.module, false, null))
        // Only an IntArray of 1 to 32 values passes: a List fails, and so do 0 values and 33
        // values.
        assertEquals("unexpected_type", error(soc.module, false, listOf(1)))
        assertEquals("unexpected_type", error(soc.module, false, IntArray(0)))
        assertEquals("unexpected_type", error(soc.module, false, IntArray(33)))
    }

    @Test
    fun decodeKeepsUpTo32ValuesAndNoneOnError() {
        val tyres = CarInfoReads.queries.first { it.name == "tyres" }
        val read = CarInfoReads.decode(tyres, tyres.module, false, IntArray(32) { it })
        assertEquals(CarInfoRead("tyres", 327684, 140, (0 until 32).toList(), null), read)
        // A failed read (event id 1 against tyres) carries an empty list, not null.
        assertEquals(emptyList<Int>(), CarInfoReads.decode(tyres, 1, false, intArrayOf(7)).values)
    }

    @Test
    fun tboxStatusAcceptsMinusOneTo16AndNamesEachError() {
        // Here true goes with a successful read and false with field_missing; -1 and 16 are
        // accepted, while -2 and 17 are not.
        assertEquals(TboxRead(value = -1), TboxStatus.decode(TboxStatus.EVENT_ID, true, -1))
        assertEquals(TboxRead(value = 16), TboxStatus.decode(TboxStatus.EVENT_ID, true, 16))
        assertEquals("unmapped_value", TboxStatus.decode(TboxStatus.EVENT_ID, true, -2).error)
        assertEquals("unmapped_value", TboxStatus.decode(TboxStatus.EVENT_ID, true, 17).error)
        assertEquals("event_mismatch", TboxStatus.decode(TboxStatus.EVENT_ID + 1, false, null).error)
        assertEquals("field_missing", TboxStatus.decode(TboxStatus.EVENT_ID, false, 3).error)
        // A Long fails even when its value is in range: the raw value must be an Int.
        assertEquals("unexpected_type", TboxStatus.decode(TboxStatus.EVENT_ID, true, 3L).error)
    }

    @Test
    fun executorRefusesASecondReadWhileOneRuns() {
        val release = CountDownLatch(1)
        val done = CountDownLatch(1)
        assertTrue(BoundedReadExecutor.submit { release.await(); done.countDown() })
        // A submit while the first task runs is refused with false rather than queued.
        assertFalse(BoundedReadExecutor.submit {})
        release.countDown()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The worker takes a new read once the first has finished.
        var accepted = false
        // done counts down inside the task, so the worker may still be busy when await returns; 50
        // tries 20 ms apart allow for that.
        repeat(50) { if (!accepted) accepted = BoundedReadExecutor.submit {}.also { if (!it) Thread.sleep(20) } }
        assertTrue(accepted)
    }

    @Test
    fun comfortRules() {
        fun valid(vararg settings: Pair<String, Double>) =
            ComfortPreferences.valid(settings.map { (action, value) -> ComfortPreference(action, value) })
        assertTrue(valid("climate_temperature" to 22.5, "seat_heat_left" to 3.0, "seat_vent_right" to 0.0))
        assertFalse("at most three", valid("climate_temperature" to 22.0, "seat_heat_left" to 1.0, "seat_heat_right" to 1.0, "seat_vent_right" to 1.0))
        assertFalse("each action once", valid("seat_heat_left" to 1.0, "seat_heat_left" to 2.0))
        assertFalse("known actions", valid("sunroof" to 1.0))
        assertFalse("finite", valid("climate_temperature" to Double.NaN))
        // The temperature bounds 10 and 35 are inclusive and steps are 0.5; seat levels are whole
        // numbers from 0 to 3.
        assertTrue(valid("climate_temperature" to 10.0))
        assertTrue(valid("climate_temperature" to 35.0))
        assertFalse("below 10", valid("climate_temperature" to 9.5))
        assertFalse("above 35", valid("climate_temperature" to 35.5))
        assertFalse("half steps", valid("climate_temperature" to 22.25))
        assertFalse("seat above 3", valid("seat_vent_left" to 4.0))
        assertFalse("seat below 0", valid("seat_vent_left" to -1.0))
        assertFalse("whole seat levels", valid("seat_heat_right" to 1.5))
        assertFalse("heat and vent of the left seat", valid("seat_heat_left" to 1.0, "seat_vent_left" to 1.0))
        assertFalse("heat and vent of the right seat", valid("seat_heat_right" to 1.0, "seat_vent_right" to 1.0))
    }
}
