/*
 * Helpers for push settings that parse the server's preferences, work out the permission state,
 * and hash the device token to decide whether to register it again.
 */
@file:JvmName("PushPreferencesKt")

package com.cydenia.vehicleconnect.companion

import java.security.MessageDigest
import org.json.JSONObject

/** Converte a resposta do servidor em preferências; todos os tipos suportados precisam estar presentes. */
fun JSONObject.toPushPreferences(): PushPreferences {
    val types = getJSONObject("types")
    val supported = PushPreference.entries.flatMap { it.types } + "other"
    return PushPreferences(
        serverEnabled = getBoolean("pushEnabled"),
        types = supported.associateWith { types.get(it) as Boolean },
    )
}

/**
 * Checks run in order, so an unconfigured push wins over enabled, e.g. configured=false with
 * enabled=true gives UNAVAILABLE.
 */
fun pushPermission(configured: Boolean, enabled: Boolean, canRequest: Boolean): PushPermission =
    when {
        !configured -> PushPermission.UNAVAILABLE
        enabled -> PushPermission.ALLOWED
        canRequest -> PushPermission.REQUESTABLE
        else -> PushPermission.BLOCKED
    }

/** SHA-256 em hexadecimal de "deviceId:token". */
fun pushTokenHash(deviceId: String, token: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest("$deviceId:$token".toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * A null saved hash always leads to registration.
 */
fun shouldRegisterPushToken(savedHash: String?, hash: String) = savedHash != hash
