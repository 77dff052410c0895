package com.cydenia.vehicleconnect.companion

import android.app.Application

/**
 * Holds the one CompanionPush that the controller and the messaging service share (Context.companionPush),
 * and creates the notification channels that pushes are shown on.
 */
class CompanionApplication : Application() {
    val push: CompanionPush by lazy { CompanionPush(this) }

    override fun onCreate() {
        super.onCreate()
        createPushChannels()
    }
}
