/*
 * Shows the chosen region on an outlined button that opens a dropdown with one entry per region.
 * Picking an entry stores its key, not its label, in regionState. regionMenuState is the single
 * open/closed flag for the menu. The button sets it true, and both dismissal and selection set it
 * false.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class CarlinkoConnectionRegionMenu(
    private val busy: Boolean,
    private val regionMenuState: MutableState<Boolean>,
    private val regions: LinkedHashMap<String, String>,
    private val regionState: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The Box gives the dropdown the button's position as its anchor, so the menu opens at the
        // button.
        Box {
            // While busy, the menu cannot be opened. A menu that is already open stays open,
            // because expanded depends only on regionMenuState.
            OutlinedButton(
                onClick = {
                    regionMenuState.value = true
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            ) {
                // A key missing from the map shows the fallback label; for example, a key not
                // among the regions gives "Região: Selecionar". With weight(1f, false) and one
                // line, a long label is cut off instead of stretching the button.
                Text(
                    "Regi\u00e3o: " + (regions[regionState.value] ?: "Selecionar"),
                    modifier = Modifier.weight(1f, false),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // Entries appear in the map's insertion order, because regions is a LinkedHashMap.
            DropdownMenu(
                expanded = regionMenuState.value,
                onDismissRequest = {
                    regionMenuState.value = false
                }
            ) {
                // One entry per region; selecting it stores the key and closes the menu.
                regions.forEach { (key, label) ->
                    DropdownMenuItem(
                        text = {
                            Text(label)
                        },
                        onClick = {
                            regionState.value = key
                            regionMenuState.value = false
                        }
                    )
                }
            }
        }
    }
}
