/*
 * Parses a pairing invitation string into its pairing id, vehicle id and secret, throwing
 * IllegalArgumentException with a Portuguese message on any malformed input. Checks run in order:
 * URI syntax, scheme and host, entry count, key set and version, UUID form of both ids, then the
 * secret pattern, so the first failure decides the message.
 */
package com.cydenia.vehicleconnect.companion

import java.net.URI
import java.util.UUID

data class PairingInvitation(
    val pairingId: String,
    val vehicleId: String,
    val secret: String
) {
    companion object {
        fun parse(value: String): PairingInvitation {
            // Trimming lets pasted text with surrounding whitespace still parse, and the URI
            // syntax error is rethrown so callers catch only IllegalArgumentException.
            val uri = runCatching { URI(value.trim()) }.getOrElse {
                throw IllegalArgumentException("Convite inválido.")
            }
            require(uri.scheme == "jconnect" && uri.host == "pair") {
                "Convite não pertence ao JConnect."
            }
            val fields = (uri.rawQuery.orEmpty())
                .split("")
                .filter(String::isNotBlank)
                .also { require(it.size == 4) { "Convite incompleto." } }
                .associate { entry ->
                    val parts = entry.split("", limit = 2)
                    require(parts.size == 2) { "Convite incompleto." }
                    parts[0] to parts[1]
                }
            require(fields.keys == setOf("", "", "", "") && fields[""] == "1") {
                "Versão de convite inválida."
            }
            val pairingId = fields.getValue("")
            val vehicleId = fields.getValue("vehicle")
            // The parsed UUIDs are discarded, so the id strings are kept exactly as given.
            runCatching {
                UUID.fromString(pairingId)
                UUID.fromString(vehicleId)
            }.getOrElse {
                throw IllegalArgumentException("Identificador do convite inválido.")
            }
            val secret = fields.getValue("secret")
            require("".toRegex().matches(secret)) { "Segredo do convite inválido." }
            return PairingInvitation(pairingId, vehicleId, secret)
        }
    }
}
