/*
 * Defines the callbacks for entering the foreground and background, and the registry they are
 * added to.
 */
package com.eltenix.analytics.internal.lifecycle

internal interface ILifecycle {
    fun onEnterForeground()
    fun onEnterBackground()
}

internal interface ILifecycleRepository {
    fun addLifeCycleListener(listener: ILifecycle)
}
