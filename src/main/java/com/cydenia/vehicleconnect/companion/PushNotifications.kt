/*
 * Creates the three push notification channels, exposes the application's CompanionPush instance,
 * and posts incoming push messages. showPushNotification builds a notification that reopens
 * MainActivity with the push type, category and vehicle id as extras. Each notification is posted
 * under its id as tag with number 0, so a repeated id replaces the earlier notification.
 */
@file:JvmName("CompanionPushKt")

package com.cydenia.vehicleconnect.companion

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * These ids must match createPushChannels; showPushNotification falls back to "alertas" for any
 * other channel.
 */
internal val pushChannels = setOf("alertas", "recarga", "conexao")

const val PUSH_OPEN_ACTION = "com.cydenia.vehicleconnect.companion.PUSH_OPEN"

/**
 * Throws ClassCastException if the application is not a CompanionApplication.
 */
val Context.companionPush: CompanionPush
  get() = (applicationContext as CompanionApplication).push

fun Context.createPushChannels() {
  getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
    NotificationChannel("alertas", "Alertas do carro", NotificationManager.IMPORTANCE_HIGH),
    NotificationChannel("recarga", "Recarga", NotificationManager.IMPORTANCE_DEFAULT),
    NotificationChannel("conexao", "Conexão", NotificationManager.IMPORTANCE_DEFAULT),
  ))
}

fun showPushNotification(
  context: Context,
  channel: String,
  id: String,
  title: String,
  body: String,
  type: String?,
  category: String?,
  vehicleId: String?,
) {
  val notifications = NotificationManagerCompat.from(context)
  // When notifications are disabled, nothing is posted.
  if (!notifications.areNotificationsEnabled()) return
  val intent = Intent(context, MainActivity::class.java).apply {
    action = PUSH_OPEN_ACTION
    // Brings an existing MainActivity to the top instead of stacking a new one.
    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    putExtra("type", type)
    putExtra("category", category)
    putExtra("vehicleId", vehicleId)
  }
  // The request code comes from id.hashCode(), so ids with equal hashes share one PendingIntent,
  // and FLAG_UPDATE_CURRENT overwrites its extras.
  val pendingIntent = PendingIntent.getActivity(
    context,
    id.hashCode(),
    intent,
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )
  notifications.notify(
    id,
    0,
    NotificationCompat.Builder(context, if (channel in pushChannels) channel else "alertas")
      .setSmallIcon(R.drawable.ic_push_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .build(),
  )
}
