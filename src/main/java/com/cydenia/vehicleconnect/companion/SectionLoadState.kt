/*
 * Holds a section's loading flag and optional error; the defaults mean idle with no error.
 */
package com.cydenia.vehicleconnect.companion

data class SectionLoadState(val loading: Boolean = false, val error: String? = null)
