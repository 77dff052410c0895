/*
 * Immutable value that pairs a text label and an integer icon with an action string that may be
 * null.
 */
package com.cydenia.vehicleconnect.companion

internal data class HomeShortcut(val label: String, val icon: Int, val action: String?)
