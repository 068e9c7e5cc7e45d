/*
 * Joins the library's parts for one server address and app key. initialize queues a single block
 * on the incoming queue that builds an AnalyticsModule, its ServicesFactory and an ABTestModule,
 * then points the facade, people manager, A/B manager and identifiers holder at them. Those four
 * holders are created once with the object, so references taken before initialize, or across a
 * second initialize, stay valid; only module is replaced. Inside the block the wiring is finished
 * before the identifiers are notified, events are subscribed and the config and experiments are
 * requested.
 */
package com.eltenix.analytics

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.backend.BackendClient
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.modues.abtest.ABTestModule
import com.eltenix.analytics.internal.modues.abtest.AbTestManager
import com.eltenix.analytics.internal.modues.analytics.AnalyticsFacade
import com.eltenix.analytics.internal.modues.analytics.AnalyticsModule
import com.eltenix.analytics.internal.modues.analytics.ReferrerSentAction
import com.eltenix.analytics.internal.modues.observers.IdentifiersHolder
import com.eltenix.analytics.internal.modues.observers.Notifier
import com.eltenix.analytics.internal.modues.people.PeopleManager
import com.eltenix.analytics.internal.queue.QueueManager

/** The start: builds the library's parts for the analytics server at [initialize]'s address and joins them. */
internal object Eltenix {
    val analytics = AnalyticsFacade()
    val people = PeopleManager()
    val abTest = AbTestManager()
    val identifiers = IdentifiersHolder()
    private var module: AnalyticsModule? = null

    fun initialize(
        context: Context,
        appKey: String,
        address: String,
        activationHoldUpTime: Double = 10.0,
        configHoldUpTime: Double = 10.0,
        shouldRefuseOnTimeout: Boolean = true,
        remoteConfigListener: DTDRemoteConfigListener? = null
    ) = QueueManager.runIncoming {
        // The previous module's timers, if any, are stopped before it is replaced, so a second
        // initialize leaves only one set running.
        module?.timers?.stop()
        // Lifecycle callbacks and receivers are registered on the Application; the cast throws if
        // the application context is not one.
        val app = context.applicationContext as Application
        val module = AnalyticsModule(app, BackendClient(address, appKey)).also { module = it }
        // services must be set on the module before ABTestModule is built from it.
        val services = ServicesFactory(app, module, activationHoldUpTime, configHoldUpTime).also { module.services = it }
        val logic = ABTestModule(services, module.eventSender, shouldRefuseOnTimeout)
        logic.remoteConfigListener = remoteConfigListener
        // logic is lateinit in AbTestConfigService, so it has to be set here before any
        // remote-config or offer answer is handled.
        services.abTestConfigService.logic = logic
        module.abTestLogic = logic
        module.identifiers = identifiers
        analytics.delegate = module
        people.repository = services.peopleService
        abTest.initialize(logic, analytics.activityListener)
        app.registerActivityLifecycleCallbacks(analytics.activityListener)
        registerReferrerReceiver(app, module)
        // The lambda reads the current stored user's eltenix id each time it is called, so it
        // follows user switches.
        identifiers.notifier = Notifier(identifiers) { module.userStorage.current.eltenixId }
        // ready is set before notifyCallback so that listeners registered before initialize get
        // the id now.
        identifiers.ready = true
        identifiers.notifyCallback()
        logic.subscribeEvents()
        module.requestConfig()
        logic.requestExperiments()
    }

    /** The store's install referrer is sent once. */
    private fun registerReferrerReceiver(app: Application, module: AnalyticsModule) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts without a referrer extra are ignored.
                val referrer = intent.getStringExtra("referrer") ?: return
                // The refererSent check runs on the queue, next to the send, so a referrer already
                // sent is not sent again.
                QueueManager.runIncoming { if (!module.settings.refererSent) ReferrerSentAction(module)(referrer) }
            }
        }
        val filter = IntentFilter("com.android.vending.INSTALL_REFERRER")
        // From API 33 a receiver must declare whether it is exported; RECEIVER_EXPORTED lets the
        // store's broadcast, which comes from another app, reach it.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else app.registerReceiver(receiver, filter)
    }
}
