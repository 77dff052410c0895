/*
 * Turns charging schedules, sessions, amounts, readback states and API errors into Brazilian
 * Portuguese display text, with every date and clock time shown in the São Paulo zone. The zone
 * and formatters are shared at top level. The schedule and session labels are built from
 * scheduleClock, durationLabel, weekdaysLabel and the day-time formatters, while the estimate
 * helpers wrap decimalLabel and brlLabel. No function keeps mutable state, since number formats
 * are created on each call.
 */
package com.cydenia.vehicleconnect.companion

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 1440 minutes is 24 hours, moved in hourly steps.
 */
const val CHARGE_DURATION_MAX_MINUTES = 1440
const val CHARGE_DURATION_STEP_MINUTES = 60

val scheduleZone: ZoneId = ZoneId.of("America/Sao_Paulo")
private val ptBr = Locale.forLanguageTag("pt-BR")
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", ptBr)
private val monthFormat = DateTimeFormatter.ofPattern("MMMM", ptBr)
val chargeLimits = listOf(80, 90, 100)
/**
 * Weekday lists start on Monday at index 0, so weekday number n maps to index n - 1.
 */
val weekdayInitials = listOf("S", "T", "Q", "Q", "S", "S", "D")
val weekdayNames = listOf("Segunda", "Terça", "Quarta", "Quinta", "Sexta", "Sábado", "Domingo")
private val shortWeekdays = listOf("seg", "ter", "qua", "qui", "sex", "sáb", "dom")

/**
 * Examples: 90 gives "1 h 30 min", 120 gives "2 h", 45 gives "45 min", and 0 gives "0 min".
 */
fun durationLabel(minutes: Long): String {
    val hours = minutes / 60L
    val remainingMinutes = minutes % 60L
    return when {
        hours == 0L -> "$remainingMinutes min"
        remainingMinutes == 0L -> "$hours h"
        else -> "$hours h $remainingMinutes min"
    }
}

/**
 * Only exact set equality picks a phrase. Otherwise {5, 1, 3} gives "seg, qua, sex", numbers
 * outside 1..7 are dropped, and an empty set gives an empty string.
 */
fun weekdaysLabel(days: Set<Int>): String = when (days) {
    (1..7).toSet() -> "todos os dias"
    (1..5).toSet() -> "seg a sex"
    else -> days.sorted().mapNotNull { shortWeekdays.getOrNull(it - 1) }.joinToString(", ")
}

fun scheduleClock(time: LocalTime): String = timeFormat.format(time)

/**
 * A missing schedule and a disabled schedule get different messages. An enabled one reads like
 * "Começa às 22:00 · 2 h · seg a sex".
 */
fun chargingScheduleLabel(schedule: BatterySchedule?): String = when {
    schedule == null -> "Nenhuma recarga agendada"
    !schedule.enabled -> "Recarga agendada desativada"
    else -> "Começa às ${scheduleClock(schedule.timing.time)} · ${durationLabel(schedule.durationMinutes.toLong())} · ${weekdaysLabel(schedule.timing.weekdays)}"
}

/**
 * Trailing zeros are dropped and grouping is kept, so 12.50 gives "12,5" and 1234.567 gives
 * "1.234,57".
 */
fun decimalLabel(value: Double, places: Int = 2): String =
    NumberFormat.getNumberInstance(ptBr).run {
        maximumFractionDigits = places
        format(value)
    }

/**
 * Always shows two decimals, so 0.8 gives "0,80".
 */
fun tariffLabel(value: Double): String =
    NumberFormat.getNumberInstance(ptBr).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(value)

fun energyEstimate(value: Double?): String =
    value?.let { "≈ ${decimalLabel(it)} kWh" } ?: "—"

fun costEstimate(value: Double?): String =
    value?.let { "≈ ${brlLabel(it)}" } ?: "—"

// The currency format separates the symbol with a non-breaking space; a plain space is used instead.
fun brlLabel(value: Double): String =
    NumberFormat.getCurrencyInstance(ptBr).format(value).replace('\u00A0', ' ')

fun chargingCount(count: Int): String = if (count == 1) "1 recarga" else "$count recargas"

/**
 * pt-BR month names are lowercase, so "março" becomes "Março".
 */
fun chargingMonthLabel(month: YearMonth): String =
    monthFormat.format(month).replaceFirstChar { it.titlecase(ptBr) }

/**
 * The end shows only its clock when it falls on the start's local day, the full day form when it
 * does not, and "em andamento" while unfinished.
 */
fun chargingSessionTime(session: ChargingSession): String {
    val started = session.startedAt.atZone(scheduleZone)
    val ended = session.endedAt?.atZone(scheduleZone)
    val endedLabel = when {
        ended == null -> "em andamento"
        ended.toLocalDate() == started.toLocalDate() -> scheduleClock(ended.toLocalTime())
        else -> dayTimeFormat.format(ended)
    }
    return "${dayTimeFormat.format(started)}–$endedLabel"
}

/**
 * Dates are compared by local day in the schedule zone. Two to six days ahead shows the
 * abbreviated weekday, and anything further out or two or more days back shows the full date.
 */
fun scheduledOccurrenceLabel(at: Instant, now: Instant): String {
    val occurrence = at.atZone(scheduleZone)
    val today = now.atZone(scheduleZone).toLocalDate()
    val time = scheduleClock(occurrence.toLocalTime())
    return when {
        occurrence.toLocalDate() == today -> "hoje $time"
        occurrence.toLocalDate() == today.plusDays(1) -> "amanhã $time"
        occurrence.toLocalDate() == today.minusDays(1) -> "ontem $time"
        occurrence.toLocalDate().isAfter(today) && occurrence.toLocalDate().isBefore(today.plusDays(7)) -> shortDayTimeFormat.format(at)
        else -> dayTimeFormat.format(at)
    }
}

/**
 * The when is exhaustive over the enum, so adding a constant forces a message here.
 */
fun limitNote(readback: ChargingReadback): String = when (readback) {
    ChargingReadback.MATCHED -> "Salvo na nuvem do carro. O carro aplica na próxima recarga."
    ChargingReadback.DIFFERENT -> "Enviado à nuvem, mas a leitura de volta veio diferente."
    ChargingReadback.UNAVAILABLE -> "Enviado à nuvem. Sem leitura de volta."
}

/**
 * Earlier branches win, so 401, 403, 404 and 429 never reach the 4xx catch-all. There, a 400 with
 * message "Limite inválido" shows that message. A blank message, or one starting with "Falha
 * HTTP", shows the generic refusal.
 */
fun scheduleActionError(error: Exception, changingLimit: Boolean = false): String {
    val failure = error as? ApiFailure
        ?: return "Não foi possível confirmar a operação agora. Confira a conexão."
    return when (failure.status) {
        401 -> "Sessão indisponível. Volte e abra a tela novamente."
        403 -> "Esta função exige acesso do proprietário ao veículo."
        404 -> "Agendamento não encontrado. Volte e atualize a lista."
        429 -> if (changingLimit) "Aguarde um minuto para mudar de novo." else "Muitas solicitações. Aguarde e tente novamente."
        in 400..499, 502 -> failure.message?.takeIf { it.isNotBlank() && !it.startsWith("Falha HTTP") }
            ?: "O servidor recusou a operação."
        else -> "Serviço indisponível no momento."
    }
}

/**
 * Declared after the functions that use it. The file's top-level properties are all initialized
 * when it loads, before any of these functions can run.
 */
private val dayTimeFormat = DateTimeFormatter.ofPattern("d MMM · HH:mm", ptBr).withZone(scheduleZone)
private val shortDayTimeFormat = DateTimeFormatter.ofPattern("EEE HH:mm", ptBr).withZone(scheduleZone)

/**
 * Interrupted is listed before estimated. A null interrupted adds no label.
 */
fun ChargingSession.labels(): List<ChargingSessionLabel> = buildList {
    if (interrupted == true) add(ChargingSessionLabel.INTERRUPTED)
    if (estimated) add(ChargingSessionLabel.ESTIMATED)
}
