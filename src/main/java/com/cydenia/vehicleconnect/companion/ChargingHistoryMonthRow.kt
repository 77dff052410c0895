/*
 * Shows a horizontally scrolling row of month labels, marks the one equal to the current month as
 * selected, and reports taps through onMonth.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.YearMonth

@Composable
internal fun ChargingHistoryMonthRow(months: List<YearMonth>, month: YearMonth, onMonth: (YearMonth) -> Unit) {
    // The remembered scroll state keeps the scroll position across recompositions.
    Row(
        modifier = Modifier.horizontalScroll(state = rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection uses YearMonth equality, so if month is absent from the list no label is
        // selected.
        months.forEach { item ->
            ModelLabel(label = chargingMonthLabel(item), selected = item == month, onClick = { onMonth(item) })
        }
    }
}
