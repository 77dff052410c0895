/*
 * Lays out home shortcuts as a grid of clickable cards whose column count follows the available
 * width and font scale. Each card's enabled state comes from canConfirm using the shared clock in
 * now. A tap checks canConfirm again against the current time and only then writes a
 * CloudControlIntent into the shared confirmation state.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.JConnectColors
import java.time.Instant

@Composable
internal fun BoxWithConstraintsScope.ShortcutGrid(
    shortcuts: List<HomeShortcut>,
    cloud: CarlinkoConnectionState?,
    busy: Boolean,
    colors: JConnectColors,
    confirmation: MutableState<CloudControlIntent?>,
    now: MutableState<Instant>
) {
    // Narrow screens and large font scales fall back to two columns.
    val columns = if (maxWidth < 320.dp || LocalDensity.current.fontScale > 1.2f) 2 else 4
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked makes rows of at most columns cards, so 6 shortcuts in 4 columns become rows of
        // 4 and 2.
        shortcuts.chunked(columns).forEach { rowShortcuts ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowShortcuts.forEach { shortcut ->
                    val action = shortcut.action
                    // A shortcut with no action, or no cloud state, always shows disabled. Reading
                    // now.value here lets the card recompute when the shared clock changes.
                    val enabled = action != null &&
                        cloud != null &&
                        cloud.canConfirm(action, busy, now.value)
                    Surface(
                        onClick = remember(action, cloud, busy, confirmation) {
                            {
                                // Checking against Instant.now() at tap time covers any gap since
                                // the last clock update.
                                if (action != null &&
                                    cloud != null &&
                                    cloud.canConfirm(
                                        action,
                                        busy,
                                        Instant.now()
                                    )
                                ) {
                                    // Only records the pending intent; nothing is sent to the
                                    // cloud from here.
                                    confirmation.value = CloudControlIntent(action)
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        shape = MaterialTheme.shapes.medium,
                        color = colors.surface,
                        shadowElevation = modelShadow(colors),
                        border = modelBorder(colors)
                    ) {
                        ShortcutContent(shortcut, enabled, colors)
                    }
                }
            }
        }
    }
}

/**
 * Icon over label; a disabled card dims both.
 */
@Composable
private fun ShortcutContent(shortcut: HomeShortcut, enabled: Boolean, colors: JConnectColors) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ModelIconCircle(shortcut.icon, tint = if (enabled) colors.text else colors.subtle)
        Text(
            shortcut.label,
            color = if (enabled) colors.text else colors.subtle,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
