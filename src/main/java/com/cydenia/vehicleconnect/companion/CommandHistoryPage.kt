package com.cydenia.vehicleconnect.companion

import org.json.JSONObject

/**
 * Cursor must be 1 to 120 characters from letters, digits, underscore and hyphen.
 */
val COMMAND_HISTORY_CURSOR = Regex("[A-Za-z0-9_-]{1,120}")

/**
 * One page of remote-command receipts, newest first; the defaults give an empty page.
 */
data class CommandHistoryPage(
    val items: List<CloudControlReceipt> = emptyList(),
    val nextCursor: String? = null,
) {
    /**
     * Adds a further page, dropping receipts already shown, and takes its cursor.
     */
    fun append(page: CommandHistoryPage): CommandHistoryPage =
        CommandHistoryPage((items + page.items).distinctBy { it.id }, page.nextCursor)
}

/**
 * Reads `items` (receipts; one that does not map is skipped) and an optional `nextCursor`.
 */
fun JSONObject.toCommandHistoryPage(): CommandHistoryPage {
    val source = getJSONArray("items")
    val items = (0 until source.length()).mapNotNull { index ->
        source.optJSONObject(index)?.toCloudControlReceipt()
    }
    return CommandHistoryPage(items, optionalCloudString("nextCursor")?.takeIf { COMMAND_HISTORY_CURSOR.matches(it) })
}
