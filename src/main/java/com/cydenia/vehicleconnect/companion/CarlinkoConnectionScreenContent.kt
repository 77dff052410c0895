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
 * Stateless screen: every editable value is a MutableState owned by the caller and passed through
 * to CarlinkoConnectionBody unchanged. regions is a LinkedHashMap, so it keeps its insertion
 * order.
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
    reconnectDelegate: MutableState<Boolean>,
    emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    regionMenuDelegate: MutableState<Boolean>,
    regionDelegate: MutableState<String>,
    sessionConsentDelegate: MutableState<Boolean>,
    confirmSyncDelegate: MutableState<Boolean>,
    showReadingsDelegate: MutableState<Boolean>,
) {
    // While busy is true the close button ignores clicks, so onDismiss is never called in that
    // state.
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
                    IconPlus(
                        onClick = {
                            if (busy) return@IconPlus

                            onDismiss()
                        },
                        imageVector = Icons.Default.Close,
                        description = stringResource(R.string.close),
                    )
                },
                actions = {
                    if (busy) {
                        // While busy, this spinner takes the place of the sync action. 12dp of
                        // padding on each side of a 24dp indicator gives a 48dp box.
                        CircularProgressIndicator(
                            Modifier
                                .padding(12.dp)
                                .size(24.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // SyncNow is offered only from this branch, where busy is false. The click
                        // handler repeats the busy check before sending the command.
                        IconPlus(
                            onClick = {
                                if (busy) return@IconPlus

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
                reconnectDelegate = reconnectDelegate,
                emailDelegate = emailDelegate,
                passwordDelegate = passwordDelegate,
                regionMenuDelegate = regionMenuDelegate,
                regionDelegate = regionDelegate,
                sessionConsentDelegate = sessionConsentDelegate,
                confirmSyncDelegate = confirmSyncDelegate,
                showReadingsDelegate = showReadingsDelegate,
            )
        },
    )
}

/**
 * Icon button for the top bar: a vector icon with its spoken description.
 */
@Composable
private fun IconPlus(onClick: () -> Unit, imageVector: ImageVector, description: String) {
    IconButton(onClick = onClick) {
        Icon(imageVector, contentDescription = description)
    }
}
