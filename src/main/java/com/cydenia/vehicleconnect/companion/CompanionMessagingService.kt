/*
 * Receives Firebase messaging callbacks: new tokens go to companionPush, and incoming messages
 * become local notifications through showPushNotification. A message is dropped silently if
 * companionPush rejects its vehicleId, if it has no notification, title or body, or if it has
 * neither noticeId nor messageId.
 */
package com.cydenia.vehicleconnect.companion

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CompanionMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        companionPush.onTokenChanged(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (!companionPush.accepts(data["vehicleId"])) return
        val notification = message.notification ?: return
        val title = notification.title ?: return
        val body = notification.body ?: return
        showPushNotification(
            context = this,
            channel = notification.channelId ?: "alertas",
            id = data["noticeId"] ?: message.messageId ?: return,
            title = title,
            body = body,
            type = data["type"],
            category = data["category"],
            vehicleId = data["vehicleId"],
        )
    }
}
