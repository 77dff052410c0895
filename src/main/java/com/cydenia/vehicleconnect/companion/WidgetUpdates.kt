/*
 * Keeps the last connection and display name behind the object's monitor and re-renders the widget
 * whenever they change. `publish` and `rename` render at once. `refresh` runs a network refresh on
 * a single worker thread and then renders its result under the same lock. The result is dropped if
 * a `publish` happened meanwhile or the stored link changed. `onFinished` runs exactly once per
 * `refresh` call, including calls skipped because one is already running.
 */
package com.cydenia.vehicleconnect.companion

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Owns the widget's published state and refreshes it on a single worker thread.
 */
object WidgetUpdates {
    /**
     * A single thread runs refreshes one at a time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Only `publish` increments this, so a `rename` during a refresh does not discard its result.
     */
    private var revision = 0L
    private var updating = false
    private var lastConnection: CarlinkoConnectionState? = null
    private var displayName: String = "Meu J7"

    @Synchronized
    fun publish(
        context: Context,
        connection: CarlinkoConnectionState?,
        name: String = "Meu J7"
    ) {
        revision += 1
        lastConnection = connection
        displayName = name
        render(context)
    }

    @Synchronized
    fun rename(context: Context, name: String) {
        displayName = name
        render(context)
    }

    @Synchronized
    fun refresh(context: Context, onFinished: () -> Unit) {
        // Called on the caller's thread so the caller's pending broadcast still completes.
        if (updating) {
            onFinished()
            return
        }
        updating = true
        val startRevision = revision
        worker.execute {
            try {
                val store = SecureStore(context)
                val link = store.widgetLink()
                // A null link succeeds with null, which clears the shown state below.
                val result = runCatching {
                    if (link == null) return@runCatching null
                    val api = CompanionApi(connectTimeoutMillis = 1100, readTimeoutMillis = 1300)
                    val session = api.establishSession(link.vehicleId)
                    api.carlinko(session, CarlinkoCommand("refresh"))
                }
                synchronized(WidgetUpdates) {
                    // The link is read again so that a sign-out or vehicle change during the
                    // request discards the result.
                    if (revision != startRevision || link != store.widgetLink()) return@synchronized
                    val error = result.exceptionOrNull() as? ApiFailure
                    // Auth and not-found failures clear the shown state; other errors keep it.
                    if (result.isSuccess || error?.status in setOf(401, 403, 404)) {
                        lastConnection = result.getOrNull()
                    }
                    render(context)
                }
            } finally {
                // Runs even if the request or render throws, so later refreshes are not blocked.
                synchronized(WidgetUpdates) { updating = false }
                onFinished()
            }
        }
    }

    private fun render(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val component = ComponentName(context, VehicleWidgetProvider::class.java)
        // Nothing to update when no widget is placed.
        if (manager.getAppWidgetIds(component).isEmpty()) return
        manager.updateAppWidget(
            component,
            vehicleWidgetViews(
                context,
                widgetState(lastConnection, displayName, Instant.now())
            )
        )
    }
}
