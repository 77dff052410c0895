/*
 * Shows the paired vehicle's last known position on a phone screen, with a tile map, an
 * approximate address, open and share buttons and a switch for location history. LocationScreen
 * reads the whole CompanionUiModel and only sends intent back through LocationActions (load,
 * change, and optional tile and geocoder overrides). When a position exists it hands it to
 * LocationMap. LocationMap loads a 3x3 block of tiles around the position and paints them over a
 * placeholder street drawing, with a car marker overlaid. Turning the switch off goes through a
 * confirmation sheet that is drawn outside the main Column.
 */
package com.cydenia.vehicleconnect.companion

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun LocationScreen(model: CompanionUiModel, actions: LocationActions) {
    val colors = LocalJConnectColors.current
    val location = model.location
    val status = model.locationStatus
    // Set only when the switch is turned off, and cleared by dismissing the sheet, by Cancel or by
    // confirming.
    var confirmDisable by remember { mutableStateOf(false) }
    Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (model.pairingState.phase != CompanionPairingPhase.PAIRED) {
            Text("Pareie este celular para consultar o veículo.", color = colors.muted)
        } else if (location == null) {
            // The error text replaces the loading text, and the retry button appears only when an
            // error is present.
            Text(status.error ?: "Carregando localização…", color = colors.muted)
            if (status.error != null) ModelActionButton("Tentar novamente", primary = false, onClick = actions.load)
        } else {
            val position = location.position
            if (position != null) {
                val context = LocalContext.current
                // The injected loader and geocoder take precedence. When they are null, defaults
                // are remembered per context so recomposition does not rebuild them; the geocoder
                // gets the application context.
                val tiles = actions.tiles ?: remember(context) { OpenStreetMapTiles(context) }
                val geocoder = actions.geocoder ?: remember(context) { AndroidPositionGeocoder(context.applicationContext) }
                // Keyed on position and geocoder, and reset to null first so an address resolved
                // for an earlier position is not shown while the new one resolves. A null result
                // leaves the coordinate fallback below in place.
                val address by produceState<ApproximateAddress?>(null, position, geocoder) {
                    value = null
                    value = geocoder.resolve(position)
                }
                // The effect's coroutine is cancelled when the position changes or the screen
                // leaves composition, which is what ends the infinite loop. Each 15 s tick changes
                // now, so freshness(now) recomputes.
                var now by remember(position) { mutableStateOf(Instant.now()) }
                // Refreshes the "last seen" label while the screen is visible.
                LaunchedEffect(position) {
                    while (true) {
                        now = Instant.now()
                        delay(15_000)
                    }
                }
                HomeChip(colors) {
                    ModelDot(colors.success)
                    Text(position.freshness(now), fontSize = 13.sp)
                }
                LocationMap(position, tiles)
                // Uses Kotlin's default Double formatting, e.g. -23.55052 and -46.633308 give
                // "-23.55052,-46.633308". The same string feeds both the geo URI and the web link.
                val geo = "${position.latitude},${position.longitude}"
                val mapsLink = "https://maps.google.com/?q=$geo"
                ModelCard(colors) {
                    Column(
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("Endereço aproximado", color = colors.muted, fontSize = 12.sp)
                        // Locale.ROOT keeps '.' as the decimal separator whatever the device
                        // locale, e.g. -23.55052 becomes "-23.5505".
                        Text(address?.line ?: String.format(Locale.ROOT, "%.4f, %.4f", position.latitude, position.longitude), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        address?.area?.let { Text(it, color = colors.muted, fontSize = 13.sp) }
                        Row(
                            modifier = Modifier.padding(top = 14.dp),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            ModelActionButton(
                                "Abrir no Maps",
                                modifier = Modifier.weight(1f),
                                icon = R.drawable.ms_near_me,
                                onClick = {
                                    try {
                                        // The q= part puts a labelled marker at the same
                                        // coordinates; the label inside the parentheses has its
                                        // space percent-encoded.
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$geo?q=$geo(Meu%20J7)")))
                                    } catch (e: ActivityNotFoundException) {
                                        // No app handles geo: URIs, fall back to the web link.
                                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mapsLink))) }
                                    }
                                },
                            )
                            ModelActionButton(
                                "Compartilhar",
                                modifier = Modifier.weight(1f),
                                primary = false,
                                icon = R.drawable.ms_share,
                                onClick = {
                                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, mapsLink)
                                    runCatching { context.startActivity(Intent.createChooser(send, null)) }
                                },
                            )
                        }
                    }
                }
            }
            // Location is on, but no position has arrived yet, so the map block above was skipped.
            if (location.enabled && location.position == null) Text("Aguardando a primeira posição", color = colors.muted)
            ModelCard(colors) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ModelIcon(R.drawable.ms_location_on, tint = colors.muted)
                    Column(Modifier.weight(1f)) {
                        Text("Localização", fontWeight = FontWeight.Medium)
                        Text("Guarda as posições por 30 dias", color = colors.muted, fontSize = 13.sp)
                    }
                    // Disabled while status.loading is true, so no second change is sent while one
                    // is still loading.
                    Switch(
                        checked = location.enabled,
                        onCheckedChange = { enabled ->
                            // Turning off needs confirmation because it deletes stored positions.
                            if (enabled) actions.change(true) else confirmDisable = true
                        },
                        modifier = Modifier.semantics { contentDescription = "Localização" },
                        enabled = !status.loading,
                        colors = SwitchDefaults.colors(checkedThumbColor = colors.onAccent, checkedTrackColor = colors.success),
                    )
                }
            }
            // Shown below the switch in the warning colour, even when position content is present.
            status.error?.let { Text(it, color = colors.warning) }
        }
    }
    // The sheet also hides once location is no longer enabled, even if confirmDisable is still
    // true.
    if (confirmDisable && location?.enabled == true) {
        ModalBottomSheet(
            onDismissRequest = { confirmDisable = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.surface,
        ) {
            Column(Modifier.padding(horizontal = 22.dp, vertical = 16.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp)) {
                Text("Desligar localização?", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Desligar apaga as posições guardadas.", color = colors.muted)
                // The flag is cleared before change(false), so the sheet closes at once instead of
                // waiting for the model update.
                ModelActionButton("Desligar localização", modifier = Modifier.fillMaxWidth(), enabled = !status.loading, onClick = {
                    confirmDisable = false
                    actions.change(false)
                })
                ModelActionButton("Cancelar", modifier = Modifier.fillMaxWidth(), primary = false, onClick = { confirmDisable = false })
            }
        }
    }
}

@Composable
private fun LocationMap(position: VehiclePosition, loader: MapTileLoader) {
    val colors = LocalJConnectColors.current
    val context = LocalContext.current
    // Tile loading is keyed on center.x and center.y, not on the position. A move that stays
    // inside the same center tile reuses the loaded tiles and only changes the drawing offsets.
    val center = remember(position) { mapTileCenter(position.latitude, position.longitude) }
    val tiles by produceState<List<ImageBitmap?>>(emptyList(), center.x, center.y, loader) {
        value = emptyList()
        // Nine indices (0..8) load concurrently in the produceState scope. The list stays empty
        // until all of them finish, and nullable entries are skipped when drawing.
        value = (0..8).map { async { loadTileBitmap(center, it, loader) } }.awaitAll()
    }
    // Saturation 0 turns the tiles grey. In dark mode the RGB channels are also scaled to 34% with
    // alpha left at 1. The filter is remembered per theme flag.
    val filter = remember(colors.dark) {
        val matrix = ColorMatrix()
        matrix.setToSaturation(0f)
        if (colors.dark) {
            val dim = ColorMatrix()
            dim.setToScale(0.34f, 0.34f, 0.34f, 1f)
            matrix *= dim
        }
        ColorFilter.colorMatrix(matrix)
    }
    val mapHeight = 300.dp
    Box(
        Modifier
            .fillMaxWidth()
            .height(mapHeight)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(if (colors.dark) 0xFF1E2226 else 0xFFE9E8E3)),
    ) {
        Canvas(Modifier.matchParentSize()) {
            // Each tile is at least 256 dp, or half the larger canvas side, so the 3x3 grid is
            // wider and taller than the canvas. E.g. a 1000x300 px canvas at density 1 gives
            // max(256, 500) = 500 px.
            val tileSize = max(256.dp.toPx(), max(size.width / 2, size.height / 2)).roundToInt()
            val centerX = this.size.width / 2
            // The anchor sits at 46% of the height, the same fraction the marker overlay uses for
            // its vertical offset.
            val centerY = this.size.height * 0.46f
            fun offset(x: Float, y: Float) = Offset(this.size.width * x, this.size.height * y)
            // The placeholder blocks and streets are painted before the tiles, so they stay
            // visible while tiles load and wherever a tile is null.
            drawRoundRect(
                colors.surfaceMuted,
                offset(0.46f, 0.43f),
                Size(this.size.width * 0.2f, this.size.height * 0.18f),
            )
            drawRoundRect(
                colors.surfaceMuted,
                offset(0.06f, 0.07f),
                Size(this.size.width * 0.22f, this.size.height * 0.18f),
            )
            listOf(
                offset(0f, 0.30f) to offset(1f, 0.40f),
                offset(0.34f, 0f) to offset(0.43f, 1f),
                offset(0f, 0.77f) to offset(1f, 0.67f),
                offset(0.74f, 0f) to offset(0.69f, 1f),
                offset(0f, 0.53f) to offset(1f, 0.55f),
                offset(0.17f, 0f) to offset(0.11f, 1f),
                offset(0.91f, 0f) to offset(0.86f, 1f),
            ).forEachIndexed { index, (from, to) ->
                drawLine(
                    colors.surface,
                    from,
                    to,
                    strokeWidth = (if (index < 4) 14.dp else 6.dp).toPx(),
                )
            }
            // 3x3 tile grid around the center tile, shifted so the pin lands on the exact position.
            tiles.forEachIndexed { index, tile ->
                if (tile != null) {
                    // index % 3 and index / 3 give column and row, and minus 1 maps them to -1..1
                    // around the center tile. E.g. index 4 with offsetX 0.25 and tileSize 500 is
                    // drawn at centerX - 125, which puts that fraction of the center tile on the
                    // anchor.
                    val x = centerX + ((index % 3) - 1 - center.offsetX) * tileSize
                    val y = centerY + ((index / 3) - 1 - center.offsetY) * tileSize
                    drawImage(tile, dstOffset = IntOffset(x.roundToInt(), y.roundToInt()), dstSize = IntSize(tileSize, tileSize), colorFilter = filter)
                }
            }
        }
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = mapHeight * 0.46f - 52.dp)
                .size(60.dp)
                .background(colors.accent.copy(alpha = 0.12f), CircleShape)
                .semantics { contentDescription = "Última posição no mapa" },
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(44.dp).background(colors.accent, CircleShape), contentAlignment = Alignment.Center) {
                ModelIcon(R.drawable.ms_directions_car, tint = colors.onAccent)
            }
        }
        Text(
            "© OpenStreetMap",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .background(colors.surface)
                .clickable {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright")))
                    }
                }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            color = colors.text,
            fontSize = 11.sp,
        )
    }
}
