package com.eltenix.analytics.internal.queue

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/** Runs the library's work on one background thread, in the order it was queued. */
internal object QueueManager {
    /**
     * One thread keeps queued work in order; as a daemon it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "eltenix-queue").apply { isDaemon = true } }

    /** The timers' thread: what it runs only queues work or is queued work. */
    val timer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "eltenix-timer").apply { isDaemon = true } }

    /**
     * A task runs after everything queued before it, never alongside other queued work.
     */
    fun runIncoming(task: () -> Unit) {
        executor.execute {
            // An Exception is logged and the queue goes on with the next task.
            try {
                task()
            } catch (e: Exception) {
                Logger.error("A queued task failed", e)
            }
        }
    }
}
