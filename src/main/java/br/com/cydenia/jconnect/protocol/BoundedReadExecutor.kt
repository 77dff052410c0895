/*
 * Runs one read at a time on a single daemon thread. The queue is a synchronous handoff, so a read
 * submitted while another is still running is refused rather than queued.
 */
package br.com.cydenia.jconnect.protocol

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object BoundedReadExecutor {
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        { task -> Thread(task, "oem-read").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )

    /**
     * A false result means the read never ran.
     */
    fun submit(read: () -> Unit): Boolean = try {
        executor.execute(read)
        true
    } catch (e: RejectedExecutionException) {
        false
    }
}
