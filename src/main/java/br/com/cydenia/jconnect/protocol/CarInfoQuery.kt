/*
 * Names one car reading and the module and command numbers that identify it.
 */
package br.com.cydenia.jconnect.protocol

data class CarInfoQuery(
    val name: String,
    val module: Int,
    val command: Int,
)
