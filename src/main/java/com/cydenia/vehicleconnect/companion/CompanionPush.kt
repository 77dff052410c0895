/*
 * Ties Firebase push delivery to the notification permission and to at most one linked vehicle id,
 * kept in SecureStore and mirrored in the volatile link field. updateTransport disables auto-init
 * and the Firebase receiver component when either condition is missing. refresh and onTokenChanged
 * fetch the current token and pass it to register, which calls CompanionApi. remove deletes the
 * token on the server and locally. All three token paths run under tokenLock, so they never
 * interleave. detach only clears the link and cancels posted push notifications; it does not
 * contact the server.
 */
package com.cydenia.vehicleconnect.companion

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CompanionPush(private val context: Context) {
  private val preferences = context.getSharedPreferences("jconnect_push", Context.MODE_PRIVATE)
  private val secureStore = SecureStore(context)
  private val api = CompanionApi()
  /**
   * Serializes token fetch, registration and removal across refresh, onTokenChanged and remove.
   */
  private val tokenLock = Mutex()

  /**
   * Read outside tokenLock and from several threads, so writes must be visible without locking;
   * null means no vehicle is linked.
   */
  @Volatile
  private var link: String? = secureStore.get("push_linked_vehicle")

  val notificationsAllowed: Boolean get() = NotificationManagerCompat.from(context).areNotificationsEnabled()

  fun updateTransport() {
    val active = notificationsAllowed && link != null
    if (!active) {
      val firebase = FirebaseMessaging.getInstance()
      // Auto-init is only switched off here; refresh switches it back on just before it fetches a
      // token.
      if (firebase.isAutoInitEnabled) {
        firebase.isAutoInitEnabled = false
      }
    }
    val receiver = ComponentName(context, "com.google.firebase.iid.FirebaseInstanceIdReceiver")
    // DEFAULT restores the manifest's declared state instead of forcing the receiver on; comparing
    // first skips a redundant package manager write.
    val state = if (active) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    val packages = context.packageManager
    if (packages.getComponentEnabledSetting(receiver) != state) {
      packages.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP)
    }
  }

  /**
   * Returns the previously linked id, or null if none was linked.
   */
  fun detach(): String? {
    val previous = link
    link = null
    secureStore.remove("push_linked_vehicle")
    updateTransport()
    val manager = context.getSystemService(NotificationManager::class.java)
    // Only notifications on the push channels are cancelled; any others stay posted.
    manager.activeNotifications
      .filter { notification -> notification.notification.channelId in pushChannels }
      .forEach { notification -> manager.cancel(notification.tag, notification.id) }
    return previous
  }

  suspend fun refresh(session: CompanionDeviceSession, isCurrent: () -> Boolean) {
    if (!isCurrent()) return
    if (!notificationsAllowed) {
      updateTransport()
      return
    }
    // The link is stored before updateTransport so the receiver is re-enabled for the new vehicle.
    if (link != session.vehicleId) {
      secureStore.put("push_linked_vehicle", session.vehicleId)
      link = session.vehicleId
    }
    updateTransport()
    withContext(Dispatchers.IO) {
      tokenLock.withLock {
        // Rechecked after acquiring the lock because the permission or the link may have changed
        // while waiting.
        if (!canRegister(session.vehicleId)) return@withLock
        val firebase = FirebaseMessaging.getInstance()
        if (!firebase.isAutoInitEnabled) firebase.isAutoInitEnabled = true
        // A failure or a wait longer than 10 seconds yields null and silently skips registration.
        val token = runCatching { Tasks.await(firebase.token, 10, TimeUnit.SECONDS) }.getOrNull() ?: return@withLock
        register(session, token)
      }
    }
  }

  fun onTokenChanged(token: String) {
    val vehicleId = link ?: return
    if (!canRegister(vehicleId)) return
    // Blocks the calling thread until the lock is taken and registration finishes.
    runBlocking(Dispatchers.IO) {
      tokenLock.withLock {
        if (!canRegister(vehicleId)) return@withLock
        val current = runCatching {
          Tasks.await(FirebaseMessaging.getInstance().token, 10, TimeUnit.SECONDS)
        }.getOrNull()
        // Registers only if the passed token still equals Firebase's current one and the vehicle
        // is still accepted.
        if (token != current || !canRegister(vehicleId)) return@withLock
        val session = runCatching { api.establishSession(vehicleId) }.getOrNull() ?: return@withLock
        register(session, token)
      }
    }
  }

  /**
   * A null vehicleId is never accepted, even when link is also null.
   */
  fun accepts(vehicleId: String?) = notificationsAllowed && vehicleId == link && vehicleId != null

  private fun canRegister(vehicleId: String?) = accepts(vehicleId)

  private fun register(session: CompanionDeviceSession, token: String) {
    if (!canRegister(session.vehicleId)) return
    val hash = pushTokenHash(session.deviceId, token)
    // The stored hash is null after remove, and shouldRegisterPushToken compares it with the new
    // hash.
    if (!shouldRegisterPushToken(preferences.getString("registered_hash", null), hash)) return
    val registered = runCatching { api.registerPushToken(session, token) }.getOrDefault(false)
    // The hash is saved only after a successful call, so a failed registration is attempted again
    // on the next refresh or token change.
    if (registered) preferences.edit().putString("registered_hash", hash).apply()
  }

  suspend fun remove(vehicleId: String?, session: CompanionDeviceSession?) {
    if (vehicleId == null) return
    // NonCancellable lets the cleanup finish even if the caller's coroutine is cancelled.
    withContext(NonCancellable + Dispatchers.IO) {
      tokenLock.withLock {
        runCatching {
          val active = session?.takeIf {
            // A passed session is reused only for the same vehicle and only until 15 seconds
            // before expiry; for expiry at T, a call at T-10s opens a new session.
            it.vehicleId == vehicleId && Instant.now().isBefore(it.expiresAt.minusSeconds(15))
          } ?: api.establishSession(vehicleId)
          api.removePushToken(active)
        }
        // Runs even if server removal failed, so the local token and stored hash are cleared
        // anyway.
        val firebase = FirebaseMessaging.getInstance()
        firebase.isAutoInitEnabled = false
        runCatching { Tasks.await(firebase.deleteToken(), 10, TimeUnit.SECONDS) }
        preferences.edit().remove("registered_hash").apply()
      }
    }
  }
}
