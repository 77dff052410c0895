/*
 * Vehicle connection state: not paired, online or offline.
 */
package com.cydenia.vehicleconnect.companion

enum class Presence { NOT_PAIRED, ONLINE, OFFLINE }
