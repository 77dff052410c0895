/*
 * Hands out generation tokens so that only the most recently begun load counts as current; a
 * caller begins, checks accepts before applying results, then finishes with its token.
 */
package com.cydenia.vehicleconnect.companion

internal class CarlinkoLoadGuard {
    private var generation = 0L
    private var activeGeneration: Long? = null
    private var activeRefresh = false

    fun begin(refresh: Boolean): Long? {
        // A refresh gets null while any load is active, so it never displaces that load.
        if (refresh && activeGeneration != null) return null
        generation += 1
        activeGeneration = generation
        activeRefresh = refresh
        return generation
    }

    fun accepts(token: Long): Boolean =
        activeGeneration == token

    fun finish(token: Long): Boolean =
        accepts(token).also { accepted ->
            if (accepted) activeGeneration = null
        }

    fun reset() {
        // Raising the counter makes every outstanding token stale.
        generation += 1
        activeGeneration = null
    }

    /**
     * Cancels the active load only when it was started as a refresh.
     */
    fun cancelRefresh(): Boolean {
        val cancel = activeGeneration != null && activeRefresh
        if (cancel) reset()
        return cancel
    }
}
