package com.cydenia.vehicleconnect.companion

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Home-screen widget; each update triggers a background refresh of the vehicle state. */
class VehicleWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Keeps the broadcast alive until refresh calls finish. That happens on the worker, or at
        // once if a refresh is already running.
        val pending = goAsync()
        WidgetUpdates.refresh(context.applicationContext) { pending.finish() }
    }
}
