package com.cydenia.vehicleconnect.companion

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Runs the sheet's save action; cancellation propagates, other failures become the sheet's error.
internal suspend fun <T> runScheduleSheetAction(save: suspend () -> T, saved: (T) -> Unit, dismiss: () -> Unit, changingLimit: Boolean, error: MutableState<String?>, busy: MutableState<Boolean>) {
    // dismiss runs only after both save and saved succeed, so a failure leaves the sheet open.
    try {
        saved(save())
        dismiss()
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation is never shown as a sheet error.
        throw cancelled
    } catch (failure: Exception) {
        error.value = scheduleActionError(failure, changingLimit)
    } finally {
        // busy is cleared on every exit, including cancellation.
        busy.value = false
    }
}
