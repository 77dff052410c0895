/*
 * Parses an update URL only if it starts with one fixed HTTPS prefix.
 */
package br.com.cydenia.jconnect.update

import java.net.URL

fun requireUpdateUrl(value: String): URL {
    require(value.startsWith("https://updates.example/releases/")) { "URL de atualização não autorizada" }
    return URL(value)
}
