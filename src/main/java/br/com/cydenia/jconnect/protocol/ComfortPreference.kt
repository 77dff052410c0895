/*
 * One requested comfort action and its target value, checked by ComfortPreferences.
 */
package br.com.cydenia.jconnect.protocol

data class ComfortPreference(
    val action: String,
    val value: Double,
)
