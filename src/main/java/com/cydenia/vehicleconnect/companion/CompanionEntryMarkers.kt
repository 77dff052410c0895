@file:JvmName("CompanionEntryKt")

package com.cydenia.vehicleconnect.companion

const val COMPANION_WIDGET_ACTION =
    "com.cydenia.vehicleconnect.companion.WIDGET_OPEN"
const val COMPANION_WIDGET_EXTRA =
    "com.cydenia.vehicleconnect.companion.OPEN"
private const val SHORTCUT_PREFIX =
    "com.cydenia.vehicleconnect.companion.SHORTCUT_"

/**
 * Override markers for surfaces outside the in-app navigation: the
 * static shortcuts and the widget open a specific entry.
 * Null when no marker is present.
 */
fun companionEntry(action: String?, extra: String?): CompanionEntry? = when (action) {
    // The extra must match the key of an entry that has an action. Push entries and LOCATION give
    // null.
    COMPANION_WIDGET_ACTION ->
        CompanionEntry.entries.find { it.key == extra && it.action != null }
    // Shortcuts match the full action string, and UNLOCK has none.
    SHORTCUT_PREFIX + "LOCATION" -> CompanionEntry.LOCATION
    SHORTCUT_PREFIX + "LOCK" -> CompanionEntry.LOCK
    SHORTCUT_PREFIX + "CLIMATE" -> CompanionEntry.CLIMATE
    else -> null
}
