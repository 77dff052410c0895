/*
 * Draws a full-width connect button that turns the caller's form state into a single "connect"
 * command. The button is enabled only when nothing is busy, email and password are non-blank, and
 * consent is checked. On click, the password is copied out and cleared. The command then carries
 * the trimmed email, that password and the raw region value.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class CarlinkoConnectionConnectButton(
    private val busy: Boolean,
    private val onCommand: (CarlinkoCommand) -> Unit,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val sessionConsentState: MutableState<Boolean>,
    private val regionState: MutableState<String>
) {
    private fun onConnectClick(
        onCommand: (CarlinkoCommand) -> Unit,
        passwordState: MutableState<String>,
        emailState: MutableState<String>,
        regionState: MutableState<String>
    ) {
        // The password is cleared from the UI state before it is handed on.
        val password = passwordState.value
        // Once the password is blank, the button is disabled on the next recomposition, so a
        // second connect needs the password typed again.
        passwordState.value = ""
        onCommand(CarlinkoCommand("connect", emailState.value.trim(), password, regionState.value))
    }

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The lambda is kept across recompositions as long as onCommand does not change. It still
        // sends current values, because the state is read at click time, not when the lambda is
        // remembered.
        val onClick = remember(onCommand) {
            { onConnectClick(onCommand, passwordState, emailState, regionState) }
        }
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && !emailState.value.isBlank() && !passwordState.value.isBlank() && sessionConsentState.value
        ) {
            Text("Conectar")
        }
    }
}
