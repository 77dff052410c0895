/*
 * Builds the connection screen as a scaffold whose top bar holds a close button, a title and a
 * sync action, and whose body is delegated to CarlinkoConnectionBody. The caller owns every
 * MutableState and the busy, state and error values. This function only forwards them, so field
 * edits made in the body survive recomposition through the caller. While busy is true, the close
 * click does nothing and the sync button is replaced by a progress spinner, so neither dismissal
 * nor a second sync can start mid-operation.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cydenia.vehicleconnect.R

/**
 * Stateless apart from the hoisted MutableStates, which are passed through unchanged. The nullable
 * state and error are handed to the body as they are, so this function does not decide what a null
 * means.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CarlinkoConnectionScreenContent(
    onDismiss: () -> Unit,
    onCommand: (CarlinkoCommand) -> Unit,
    busy: Boolean,
    state: CarlinkoConnectionState?,
    error: String?,
    regions: LinkedHashMap<String, String>,
    reconnectState: MutableState<Boolean>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    regionMenuState: MutableState<Boolean>,
    regionState: MutableState<String>,
    sessionConsentState: MutableState<Boolean>,
    confirmSyncState: MutableState<Boolean>,
    showReadingsState: MutableState<Boolean>,
) {
    Scaffold(
        // The top bar only sees the dismiss callback, the command sink and the busy flag.
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.carlinko_connection),
                    )
                },
                navigationIcon = {
                    TopBarIconButton(
                        onClick = {
                            if (busy) return@TopBarIconButton

                            onDismiss()
                        },
                        imageVector = Icons.Default.Close,
                        description = stringResource(R.string.close),
                    )
                },
                actions = {
                    if (busy) {
                        // Padding of 12dp on each side of a 24dp indicator gives a 48dp box, so
                        // the action slot keeps roughly an icon button's footprint when the
                        // spinner replaces it.
                        CircularProgressIndicator(
                            Modifier
                                .padding(12.dp)
                                .size(24.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // Shown only when busy is false at composition. Its click sends
                        // CarlinkoCommand.SyncNow through onCommand and changes no state here; the
                        // caller is expected to flip busy in response.
                        TopBarIconButton(
                            onClick = {
                                if (busy) return@TopBarIconButton

                                onCommand(
                                    CarlinkoCommand.SyncNow,
                                )
                            },
                            imageVector = Icons.Default.Sync,
                            description = stringResource(R.string.sync_now),
                        )
                    }
                },
            )
        },
        content = { padding ->
            CarlinkoConnectionBody(
                padding = padding,
                state = state,
                busy = busy,
                error = error,
                onCommand = onCommand,
                regions = regions,
                reconnectState = reconnectState,
                emailState = emailState,
                passwordState = passwordState,
                regionMenuState = regionMenuState,
                regionState = regionState,
                sessionConsentState = sessionConsentState,
                confirmSyncState = confirmSyncState,
                showReadingsState = showReadingsState,
            )
        },
    )
}

/**
 * Icon button for the top bar: a vector icon with its spoken description.
 */
@Composable
private fun TopBarIconButton(onClick: () -> Unit, imageVector: ImageVector, description: String) {
    IconButton(onClick = onClick) {
        // The description string is set as the icon's accessibility label, so each top-bar button
        // is announced by its resource text.
        Icon(imageVector, contentDescription = description)
    }
}
