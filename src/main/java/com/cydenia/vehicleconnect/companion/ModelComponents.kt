/*
 * Shared Compose building blocks that draw cards, pills, icon badges, buttons and chip labels in
 * the app's JConnectColors palette. Cards, chips and labels take their shadow and outline from
 * modelShadow and modelBorder, so the light and dark look is decided in one place. ModelCard and
 * HomeChip receive the palette as a parameter, while the other composables read it from
 * LocalJConnectColors during composition. ModelIcon is the common icon call that the badge, button
 * and label all pass through.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.JConnectColors
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors

/**
 * Cards and chips lift slightly in the light palette; the dark palette relies on the border
 * alone.
 */
fun modelShadow(colors: JConnectColors): Dp = if (colors.dark) 0.dp else 1.dp

/**
 * A single 1dp outline in the palette's line colour; ModelLabel leaves it off when the label is
 * selected.
 */
fun modelBorder(colors: JConnectColors): BorderStroke = BorderStroke(1.dp, colors.line)

/**
 * Drawable icon; `tint` defaults to the surrounding content colour, like Material's Icon.
 */
@Composable
fun ModelIcon(
    resId: Int,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
    size: Dp = 24.dp
) {
    // The size goes through a Modifier, and a null contentDescription makes the icon decorative
    // for accessibility services.
    Icon(painterResource(resId), contentDescription, Modifier.size(size), tint = tint)
}

/**
 * Full-width surface card used for every grouped block of the app.
 */
@Composable
fun ModelCard(colors: JConnectColors, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.surface,
        contentColor = colors.text,
        shadowElevation = modelShadow(colors),
        border = modelBorder(colors),
        content = content
    )
}

/**
 * Small pill for status lines such as data freshness.
 */
@Composable
fun HomeChip(colors: JConnectColors, content: @Composable RowScope.() -> Unit) {
    Surface(
        shape = CircleShape,
        color = colors.surface,
        contentColor = colors.text,
        shadowElevation = modelShadow(colors),
        border = modelBorder(colors)
    ) {
        // heightIn sets only a 32dp floor, so the pill can grow with larger text. Callers fill the
        // RowScope content, and the children are spaced 7dp apart.
        Row(
            modifier = Modifier
                .heightIn(min = 32.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            content = content
        )
    }
}

/**
 * Round icon badge. When active, it is filled with the text colour and draws its icon in onAccent,
 * which inverts the normal look; otherwise it sits on surfaceMuted.
 */
@Composable
fun ModelIconCircle(
    icon: Int,
    size: Dp = 38.dp,
    active: Boolean = false,
    tint: Color = Color.Unspecified
) {
    val colors = LocalJConnectColors.current
    Box(
        modifier = Modifier
            .size(size)
            .background(
                color = if (active) colors.text else colors.surfaceMuted,
                shape = CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        ModelIcon(
            resId = icon,
            tint = when {
                active -> colors.onAccent
                tint != Color.Unspecified -> tint
                else -> colors.text
            },
            size = 22.dp
        )
    }
}

@Composable
fun ModelDot(color: Color) {
    // A fixed 7dp filled circle in whatever colour the caller passes.
    Box(
        modifier = Modifier
            .size(7.dp)
            .background(color, CircleShape)
    )
}

@Composable
fun ModelSectionLabel(title: String) {
    val colors = LocalJConnectColors.current
    Text(
        text = title,
        color = colors.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp)
    )
}

@Composable
fun ModelActionButton(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    icon: Int? = null,
    onClick: () -> Unit
) {
    val colors = LocalJConnectColors.current
    val shape = MaterialTheme.shapes.small
    // Only an enabled primary button gets the accent container; a disabled button uses
    // surfaceMuted even when primary is true.
    val containerColor = if (primary && enabled) colors.accent else colors.surfaceMuted
    // !enabled is checked first, so a disabled primary button shows subtle text rather than
    // onAccent on a muted container.
    val contentColor = when {
        !enabled -> colors.subtle
        primary -> colors.onAccent
        else -> colors.text
    }

    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // With an icon, the minimum height drops from 52dp to 48dp and the side padding from 12dp
        // to 8dp, which leaves width for the 20dp icon plus the 6dp gap.
        Row(
            modifier = Modifier
                .heightIn(min = if (icon == null) 52.dp else 48.dp)
                .padding(
                    horizontal = if (icon == null) 12.dp else 8.dp,
                    vertical = 10.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)
        ) {
            // No tint is passed, so the icon takes the Surface's contentColor through ModelIcon's
            // LocalContentColor default and matches the label.
            icon?.let { ModelIcon(resId = it, size = 20.dp) }
            Text(
                text = label,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * selected has three states. null attaches no selected semantics; true inverts the colours and
 * drops the border; false looks the same as null but reports "not selected" to accessibility
 * services.
 */
@Composable
fun ModelLabel(
    label: String,
    selected: Boolean? = null,
    iconRes: Int? = null,
    onClick: () -> Unit
) {
    val colors = LocalJConnectColors.current
    val shape = CircleShape
    val containerColor = if (selected == true) colors.text else colors.surface
    val contentColor = if (selected == true) colors.onAccent else colors.text

    Surface(
        onClick = onClick,
        modifier = if (selected == null) Modifier else Modifier.semantics { this.selected = selected },
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        shadowElevation = modelShadow(colors),
        border = if (selected == true) null else modelBorder(colors)
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 36.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // As in the button, the icon picks up the Surface's content colour, so it inverts
            // together with the text when selected.
            iconRes?.let { ModelIcon(resId = it, size = 17.dp) }
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}
