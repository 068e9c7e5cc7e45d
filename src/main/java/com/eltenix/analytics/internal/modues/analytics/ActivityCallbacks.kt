/*
 * Counts started activities so that foreground and background each fire once per app-wide
 * transition, not once per activity. The first start and the last stop queue a start or stop
 * callback on QueueManager's worker, then tell every registered listener at once. Listeners
 * therefore run on the lifecycle thread, and may run before the queued facade work has executed.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.queue.QueueManager

/** The first activity started brings the app to the foreground, the last one stopped to the background. */
internal class ActivityCallbacks(private val facade: AnalyticsFacade) : Application.ActivityLifecycleCallbacks, ILifecycleRepository {
    private val listeners = mutableListOf<ILifecycle>()
    /**
     * Activities now between onActivityStarted and onActivityStopped; it never goes below zero
     * while Android pairs each start with a stop.
     */
    private var started = 0

    override fun addLifeCycleListener(listener: ILifecycle) {
        listeners += listener
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment tests the old count, so only 0 to 1 passes; a second activity starting
        // sees 1 and returns.
        if (started++ > 0) return
        QueueManager.runIncoming(StartActivityCallback(facade))
        listeners.forEach { it.onEnterForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement tests the new count, so only reaching 0 passes; Android starts the next
        // activity before stopping the previous one, so switching screens never reports
        // background.
        if (--started > 0) return
        QueueManager.runIncoming(StopActivityCallback(facade))
        listeners.forEach { it.onEnterBackground() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
