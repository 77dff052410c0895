/*
 * Turns the latest vehicle connection into the home-screen widget's text, icons and tap targets,
 * and reads the stored session to decide which vehicle the widget may refresh. `widgetState`
 * reduces the connection to a `WidgetState`, or null when it has nothing to show.
 * `vehicleWidgetViews` renders that state, or the empty panel for null, into `RemoteViews`. Every
 * tap target is an `openAppIntent` launch of `MainActivity`. `widgetLink` yields an
 * account/vehicle pair only when the stored session is current and matches the stored vehicle's
 * account.
 */
package com.cydenia.vehicleconnect.companion

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RemoteViews
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

fun widgetState(
    connection: CarlinkoConnectionState?,
    displayName: String,
    now: Instant
): WidgetState? {
    // A null connection gives an empty map, so the function returns null below. For a duplicated
    // field, `associateBy` keeps the last value.
    val values = connection?.visibleValues(now).orEmpty().associateBy { it.field }
    val battery = values["vehicle.energy.soc"]
    val range = values["vehicle.energy.electric_range"]
    val lock = values["vehicle.locks.state"]
    // This is the oldest of the three timestamps present, using `sampledAt` before `observedAt`.
    // `requireNotNull` throws if a value has neither. With none of the three fields present, the
    // function returns null.
    val oldest = listOfNotNull(battery, range, lock)
        .minOfOrNull { requireNotNull(it.sampledAt ?: it.observedAt) }
        ?: return null
    // Timestamps later than `now` are clamped to zero seconds.
    val age = minutesAgo(Duration.between(oldest, now).seconds.coerceAtLeast(0))
    return WidgetState(
        header = "${displayName.uppercase(Locale.forLanguageTag("pt-BR"))} · ${age.uppercase()}",
        battery = (battery?.datum as? CloudDatum.Number)?.value
            ?.let { "${it.toDouble().roundToInt()}%" } ?: "—%",
        range = range?.displayValue() ?: "— km",
        lock = homeLock(lock?.datum)
    )
}

private fun openAppIntent(context: Context, entry: CompanionEntry?): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).apply {
        addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // A null entry gives a plain launch with no action or extra.
        if (entry != null) {
            action = COMPANION_WIDGET_ACTION
            putExtra(COMPANION_WIDGET_EXTRA, entry.key)
        }
    }
    // The request code is ordinal + 1, and 0 for null. Intents differing only in extras compare
    // equal, so distinct codes keep each entry's PendingIntent separate.
    return PendingIntent.getActivity(
        context,
        (entry?.ordinal ?: -1) + 1,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

fun vehicleWidgetViews(context: Context, state: WidgetState?): RemoteViews = RemoteViews(
    context.packageName,
    R.layout.vehicle_widget
).apply {
    setViewVisibility(R.id.widget_content, if (state == null) View.GONE else View.VISIBLE)
    setViewVisibility(R.id.widget_empty, if (state == null) View.VISIBLE else View.GONE)
    // The empty panel opens the app even when it is hidden.
    setOnClickPendingIntent(R.id.widget_empty, openAppIntent(context, null))

    if (state == null) return@apply
    setTextViewText(R.id.widget_header, state.header)
    setTextViewText(R.id.widget_battery, SpannableString(state.battery).apply {
        // Shrinks the final character, the "%", to half size.
        setSpan(RelativeSizeSpan(0.5f), length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    })
    setTextViewText(R.id.widget_range, state.range)
    setTextViewText(R.id.widget_lock_state, state.lock.state)
    setImageViewResource(
        R.id.widget_lock_icon,
        if (state.lock.action == "lock") R.drawable.ms_lock_open else R.drawable.ms_lock
    )
    // Any action other than "lock" or "unlock" hides the lock button.
    val lockEntry = when (state.lock.action) {
        "lock" -> CompanionEntry.LOCK
        "unlock" -> CompanionEntry.UNLOCK
        else -> null
    }
    setViewVisibility(R.id.widget_lock, if (lockEntry == null) View.GONE else View.VISIBLE)
    if (lockEntry != null) {
        setTextViewText(R.id.widget_lock_label, state.lock.label)
        setImageViewResource(
            R.id.widget_lock_action_icon,
            if (lockEntry == CompanionEntry.UNLOCK) R.drawable.ms_lock_open else R.drawable.ms_lock
        )
        setOnClickPendingIntent(R.id.widget_lock, openAppIntent(context, lockEntry))
    }
    setOnClickPendingIntent(R.id.widget_climate, openAppIntent(context, CompanionEntry.CLIMATE))
}

/**
 * Any missing, unparsable or mismatched value returns null, which makes a refresh clear the
 * widget.
 */
internal fun SecureStore.widgetLink(): WidgetLink? {
    val sessionJson = get(CompanionController.KEY_ACCOUNT) ?: return null
    val session = runCatching { JSONObject(sessionJson) }.getOrNull() ?: return null
    val expiresAt = session.optionalCloudInstant("expiresAt") ?: return null
    // An expiry exactly equal to now counts as expired.
    if (!expiresAt.isAfter(Instant.now())) return null
    val accountId = session.optionalCloudString("accountId") ?: return null
    // This rejects a stored vehicle that belongs to a different account than the session.
    if (get(CompanionController.KEY_VEHICLE_ACCOUNT_ID) != accountId) return null
    val vehicleId = get(CompanionController.KEY_VEHICLE_ID) ?: return null
    return WidgetLink(accountId, vehicleId)
}
