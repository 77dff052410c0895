/*
 * Lists the three states a ControlStep can hold: complete, waiting or inactive.
 */
package com.cydenia.vehicleconnect.companion

enum class ControlStepState { COMPLETE, WAITING, INACTIVE }
