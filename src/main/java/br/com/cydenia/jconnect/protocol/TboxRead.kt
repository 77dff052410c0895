/*
 * Holds either a status value or an error code. Both default to null.
 */
package br.com.cydenia.jconnect.protocol

data class TboxRead(
    val value: Long? = null,
    val error: String? = null,
)
