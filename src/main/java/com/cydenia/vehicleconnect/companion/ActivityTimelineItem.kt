/*
 * One timestamped activity entry; action, icon and detail default to null, and attention defaults
 * to false.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class ActivityTimelineItem(
    val id: String,
    val title: String,
    val value: String,
    val observedAt: Instant,
    val kind: Kind,
    val action: String? = null,
    val attention: Boolean = false,
    val icon: Int? = null,
    val detail: String? = null,
) {
    /**
     * Category of an entry: reading, connection, command or notice.
     */
    enum class Kind {
        READING,
        CONNECTION,
        COMMAND,
        NOTICE,
    }
}
