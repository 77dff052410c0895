/*
 * Models two editor actions: saving a draft over an optional original, or deleting a schedule.
 */
package com.cydenia.vehicleconnect.companion

sealed interface ClimateEditor {
    data class Save(val original: ClimateSchedule?, val draft: ClimateScheduleDraft, val toggle: Boolean = false) : ClimateEditor
    data class Delete(val schedule: ClimateSchedule) : ClimateEditor
}
