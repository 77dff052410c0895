/*
 * Notification permission states, each paired with its Portuguese status text.
 */
package com.cydenia.vehicleconnect.companion

enum class PushPermission(val label: String) {
    UNAVAILABLE("Avisos indisponíveis nesta versão"),
    ALLOWED("Ligados neste celular"),
    REQUESTABLE("Desligados — toque para permitir"),
    BLOCKED("Bloqueados nas configurações do celular")
}
