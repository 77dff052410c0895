/*
 * Result of one query: either decoded values, or an error code with empty values.
 */
package br.com.cydenia.jconnect.protocol

data class CarInfoRead(
    val name: String,
    val module: Int,
    val command: Int,
    val values: List<Int>,
    val error: String?,
)
