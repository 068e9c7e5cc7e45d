/*
 * Runs the analytics library once against a stub server inside a test and prints what comes back.
 * It starts the library, then hands each public action to the incoming queue, mostly in batches
 * through queue. It reads values back through answer and finally prints every event the stub
 * server received. The start, drain, answer, app, server, listener and data members come from
 * ServerTest. Actions given to one queue call are all queued, in argument order, before drain is
 * called once.
 */
package com.eltenix.analytics

import android.content.Intent
import android.provider.Settings
import com.eltenix.analytics.external.analytics.*
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentType
import com.eltenix.analytics.internal.domain.events.people.LongParam
import com.eltenix.analytics.internal.domain.events.people.PeopleParam
import com.eltenix.analytics.internal.domain.events.people.StringParam
import com.eltenix.analytics.internal.modues.analytics.*
import com.eltenix.analytics.internal.modues.observers.EltenixIdListenerUpdate
import com.eltenix.analytics.internal.modues.people.ClearUserAction
import com.eltenix.analytics.internal.modues.people.UnsetAction
import com.eltenix.analytics.internal.queue.QueueManager
import com.ironsource.sdk.controller.A
import com.ironsource.sdk.controller.forwardAdEvent
import org.json.JSONObject
import org.junit.Test

/**
 * The example: the library on the stub server, each job run once as the library's API would run it.
 * mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
class Example : ServerTest() {
    /**
     * Eltenix.analytics is a val of an object, so every read returns the same AnalyticsFacade.
     */
    private val facade get() = Eltenix.analytics

    /**
     * Every action is queued before drain runs, so a batch is not interleaved with the drains of
     * earlier calls.
     */
    private fun queue(vararg actions: () -> Unit) {
        actions.forEach { QueueManager.runIncoming(it) }
        drain()
    }

    @Test
    fun run() {
        // ConfigEntry reads intervals as seconds, so the stub's config asks for a 1-second accrual
        // interval; the 1200 ms sleep further down is longer than that.
        start { data.getJSONObject("config").put("accrualInterval", 1) }
        // Gives the emulated device a fixed Android id before any action runs.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "host-device-7")
        // Prints the eltenix id each time the identifiers holder reports one.
        val idListener = object : DTDIdentifiersListener {
            override fun didReceiveEltenixId(eltenixId: Long) = println("eltenix id: $eltenixId")
        }
        // The listener is registered in the same batch as, and ahead of, StartActivityRequest.
        queue(EltenixIdListenerUpdate(Eltenix.identifiers, idListener), StartActivityRequest(facade))
        queue(CustomEventAction(facade, "level_done", DTDCustomEventParameters(mapOf("stars" to 3))))
        // applyConfig is called directly rather than through queue, so drain is called on its own
        // afterwards.
        Eltenix.abTest.applyConfig()
        drain()
        println("remote config calls: ${listener.calls}")
        println("remote config: ${Eltenix.abTest.config}")

        // The two gold accruals from quest (30 and 12) are queued back to back.
        // ReplaceUserIdRequest switches from the player-1 id set at the start of this batch to
        // player-2.
        queue(
            SetUserIdRequest(facade, "player-1"),
            LevelUpRequest(facade, 2, mapOf("gold" to 50L)),
            CurrentBalanceAction(facade, mapOf("gold" to 120L, "gems" to 3L)),
            CurrencyPaymentAction(facade, PaymentType.REAL, "starter_pack", 1.99, "USD", "order-1"),
            CurrencyPaymentAction(facade, PaymentType.SUBSCRIPTION, "vip_month", 4.99, "EUR", "order-2"),
            CurrencyAccrualAction(facade, "gold", 30, "quest", DTDAccrualType.Earned),
            CurrencyAccrualAction(facade, "gold", 12, "quest", DTDAccrualType.Earned),
            AdImpressionAction(facade, "network", 0.02, "banner", "menu"),
            StartProgressionAction(facade, DTDStartProgressionEventParameters(2, "map"), "dungeon"),
            TutorialAction(facade, 1),
            FinishProgressionAction(facade, DTDFinishProgressionEventParameters(true, 95), "dungeon"),
            SocialNetworkConnectRequest(facade, DTDSocialNetwork("vk")),
            SocialNetworkPostAction(facade, DTDSocialNetwork("vk"), "new record"),
            SubscriptionHistoryAction(facade, listOf("""{"orderId":"order-2"}""")),
            ReferrerRequest(facade, mutableMapOf(DTDReferralProperty.Source to "ads", DTDReferralProperty.Campaign to "spring")),
            ReplaceUserIdRequest(facade, "player-1", "player-2"),
            SetCurrentLevelRequest(facade, 3)
        )
        // Called on the facade directly rather than queued. The sleep that follows outlasts the
        // 1-second accrual interval set at start.
        facade.reportVirtualCurrencyPayment("sword", "weapon", 1, mutableMapOf("gold" to 100))
        Thread.sleep(1200)

        // The people operations run in order: set AGE to 30, set nick, increment score by 5 and
        // then by 7, unset nick, and read three keys back.
        Eltenix.people.run {
            enqueueSet("AGE", LongParam(30))
            enqueueSetValue("setString", "nick", StringParam("ann"))
            enqueueIncrement("score", LongParam(5))
            enqueueIncrement("score", LongParam(7))
            // UnsetAction is queued without a drain, so the getValue reads below are queued after
            // it.
            QueueManager.runIncoming(UnsetAction(this, listOf("nick")))
            listOf("age", "nick", "score").forEach { key -> println("people $key: " + answer<PeopleParam?> { { enqueueGetValue("getValue", key, it) } }) }
        }
        // Buffered events are dispatched directly, and only then is the user cleared through the
        // queue.
        facade.dispatchBufferedEvents()
        queue(ClearUserAction(Eltenix.people))


        // Each answer call passes a callback to the request and prints the value it delivers.
        println("sdk version: " + answer<String> { GetSdkVersionRequest(facade, it) })
        println("user id: " + answer<String> { GetUserIdRequest(facade, it) })
        println("current level: " + answer<Int> { GetCurrentLevelAction(facade, it) })
        println("device id: " + answer<String> { GetDeviceIdAction(facade, it) })
        println("obfuscated account id: " + answer<String> { GetObfuscatedAccountIdAction(facade, it) })
        println("tracking available: " + answer<Boolean> { TrackingAvailabilityRequest(facade, it) })
        println("restore history required: " + answer<Boolean> { RestoreHistoryRequiredRequest(facade, it) })

        // Sends the broadcast that Eltenix.registerReferrerReceiver listens for, with a referrer
        // extra of utm_source=store.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"))
        // Goes through the ad SDK's forwarder with an impression event and prints what the
        // controller collected.
        val controller = A()
        forwardAdEvent(controller, "impression", JSONObject().put("placement", "menu"))
        println("ad controller got: ${controller.messages}")
        // Activity is stopped last, before the server's packages are read.
        queue(StopActivityRequest(facade))

        println("the server received:")
        // Each package the stub received has an events array; each element is printed on its own
        // line.
        server.packages.forEach { p -> p.getJSONArray("events").let { a -> (0 until a.length()).forEach { println("  " + a.get(it)) } } }
    }
}
