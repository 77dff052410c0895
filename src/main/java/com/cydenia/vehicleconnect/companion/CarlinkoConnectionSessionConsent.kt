/*
 * Shows a checkbox row where the user agrees that logging in may end their session in another app.
 * The row click and the checkbox both write the same sessionConsentState, and both are disabled
 * while busy.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class CarlinkoConnectionSessionConsent(
    private val busy: Boolean,
    private val sessionConsentState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The whole row toggles the consent, not only the checkbox.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) {
                // The row flips the current value, so each tap on the text toggles the consent
                // once.
                sessionConsentState.value = !sessionConsentState.value
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A tap on the box itself goes to the box's own handler, which sets the value it is
            // given. That tap does not also trigger the row's toggle.
            Checkbox(
                checked = sessionConsentState.value,
                onCheckedChange = { sessionConsentState.value = it },
                enabled = !busy
            )
            // The weight lets the notice fill the width left beside the checkbox and wrap there.
            Text(
                "O login pode encerrar minha sess\u00e3o no aplicativo CarLinko.",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
