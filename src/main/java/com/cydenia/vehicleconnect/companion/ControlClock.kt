package com.cydenia.vehicleconnect.companion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * The current time, refreshed every intervalMillis while the caller stays in composition, so
 * time-based labels and control availability move on without new data.
 */
@Composable
fun controlClock(intervalMillis: Long): Instant {
    var now by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(intervalMillis) {
        while (true) {
            now = Instant.now()
            delay(intervalMillis)
        }
    }
    return now
}
