/*
 * Forwards the A/B-test API to an AbTestLogic supplied by initialize, and runs every call except
 * the config read through QueueManager.runIncoming. Until initialize is called, logic is null. In
 * that state config returns an empty map, resetConfig and applyConfig log an error, and the start
 * and stop calls do nothing. initialize also registers a lifecycle listener, so entering the
 * background stops activity and entering the foreground starts it.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class AbTestManager : AbTestApi {

    /**
     * Set only by initialize, which is why every use goes through a safe call.
     */
    private var logic: AbTestLogic? = null

    override val config: Map<String, Any>
        get() = logic?.config ?: emptyMap()

    override fun resetConfig() {
        // reportUninitialized runs whenever the left side is null, and that includes the case
        // where logic has not been set yet.
        QueueManager.runIncoming { logic?.resetConfig() ?: reportUninitialized("resetConfig") }
    }

    override fun startActivity() {
        QueueManager.runIncoming { logic?.startActivity() }
    }

    override fun stopActivity() {
        QueueManager.runIncoming { logic?.stopActivity() }
    }


    override fun initialize(abTestLogic: AbTestLogic, lifecycleRepository: ILifecycleRepository) {
        this.logic = abTestLogic
        // lifecycleListener is a property initializer, so it already exists when the constructor
        // finishes, even though it is declared below this method.
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }


    override fun applyConfig() {
        QueueManager.runIncoming { logic?.applyConfig() ?: reportUninitialized("applyConfig") }
    }

    private fun reportUninitialized(methodName: String) {
        Logger.error("In the $methodName method error has occurred: The SDK is not initialized yet!", null)
    }

    private val lifecycleListener = object : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming { logic?.stopActivity() }
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming { logic?.startActivity() }
        }
    }
}
