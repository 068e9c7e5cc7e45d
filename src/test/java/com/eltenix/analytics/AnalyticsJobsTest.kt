/*
 * Drives each analytics action through the queue against the stub server and checks the events the
 * server received by their codes. start optionally edits the stub's config first. run executes
 * work and flushes it. answer turns a callback-taking request into its answered value. Later tests
 * cover tracking switches, buffering, config-driven exclusion and behaviour before start.
 */
package com.eltenix.analytics

import android.provider.Settings
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentType
import com.eltenix.analytics.internal.modues.analytics.*
import com.eltenix.analytics.internal.queue.QueueManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.security.MessageDigest

class AnalyticsJobsTest : ServerTest() {
    private val facade get() = Eltenix.analytics

    /**
     * Every custom event carries the parameter coins = 5, which customEvent then reads back.
     */
    private fun custom(name: String) = CustomEventAction(facade, name, DTDCustomEventParameters(mapOf("coins" to 5)))

    @Test
    fun customEvent() {
        start()
        run(custom("win"))
        val event = sent("ce").single()
        assertEquals("win", event.getString("name"))
        assertEquals(5, event.getJSONObject("parameters").getInt("coins"))
    }

    @Test
    fun levelUpAndCurrentLevel() {
        start()
        // Level up both sends an "lu" event and sets the current level. SetCurrentLevelRequest
        // then overrides the level without a level-up.
        run(LevelUpRequest(facade, 3, mapOf("gold" to 10L)))
        assertEquals(3, sent("lu").single().getInt("level"))
        assertEquals(3, answer<Int> { GetCurrentLevelAction(facade, it) })
        run(SetCurrentLevelRequest(facade, 5))
        assertEquals(5, answer<Int> { GetCurrentLevelAction(facade, it) })
    }

    @Test
    fun currentBalance() {
        start()
        run(CurrentBalanceAction(facade, mapOf("gold" to 100L)))
        assertEquals(100, sent("cb").single().getJSONObject("balance").getInt("gold"))
    }

    @Test
    fun realAndSubscriptionPayments() {
        start()
        // The payment type picks the event code: REAL goes to "rp" and SUBSCRIPTION to "sbs".
        run(CurrencyPaymentAction(facade, PaymentType.REAL, "pack", 1.99, "USD", "t1"))
        run(CurrencyPaymentAction(facade, PaymentType.SUBSCRIPTION, "vip", 4.99, "EUR", "t2"))
        assertEquals("pack", sent("rp").single().getString("productId"))
        assertEquals("EUR", sent("sbs").single().getString("currency"))
    }

    @Test
    fun virtualCurrencyPayment() {
        start()
        // Called on the facade directly rather than through an action. The empty run flushes the
        // queued payment before the check.
        facade.reportVirtualCurrencyPayment("sword", "weapon", 1, mutableMapOf("gold" to 100))
        run {}
        val event = sent("vp").single()
        assertEquals("sword", event.getString("purchaseId"))
        assertEquals(100, event.getJSONObject("resources").getInt("gold"))
    }

    @Test
    fun currencyAccrualIsSummedAndSentOnTheTick() {
        // With an accrual interval of 1, the two accruals of "gold" from "quest" are summed to 5 +
        // 7 = 12 in one "ca" event.
        start { data.getJSONObject("config").put("accrualInterval", 1) }
        QueueManager.runIncoming(CurrencyAccrualAction(facade, "gold", 5, "quest", DTDAccrualType.Earned))
        QueueManager.runIncoming(CurrencyAccrualAction(facade, "gold", 7, "quest", DTDAccrualType.Earned))
        // Polls up to 30 times, sleeping 100 ms inside run each time, until the accrual tick has
        // sent its event.
        repeat(30) {
            if (sent("ca").isEmpty()) run { Thread.sleep(100) }
        }
        val accrual = sent("ca").single().getJSONArray("accruals").getJSONObject(0)
        assertEquals(12, accrual.getInt("amount"))
    }

    @Test
    fun adImpression() {
        start()
        run(AdImpressionAction(facade, "net", 0.01, "banner", "menu"))
        assertEquals("banner", sent("adrv").single().getString("unit"))
    }

    @Test
    fun progressionStartThenFinish() {
        start()
        run(StartProgressionAction(facade, DTDStartProgressionEventParameters(2, "map"), "dungeon"))
        run(custom("inside"))
        // The custom event sent during the progression lists "dungeon" under inProgress. The "pe"
        // event takes difficulty 2 from the start parameters and success and duration 30 from the
        // finish parameters, and carries no inProgress itself.
        run(FinishProgressionAction(facade, DTDFinishProgressionEventParameters(true, 30), "dungeon"))
        assertEquals("dungeon", sent("ce").single().getJSONArray("inProgress").getString(0))
        val progression = sent("pe").single()
        assertEquals(listOf(2, true, 30), listOf(progression.getInt("difficulty"), progression.getBoolean("success"), progression.getInt("duration")))
        assertTrue(!progression.has("inProgress"))
    }

    @Test
    fun tutorialStep() {
        start()
        run(TutorialAction(facade, 2))
        assertEquals(2, sent("").single().getInt("step"))
    }

    @Test
    fun socialNetworkConnectAndPost() {
        start()
        run(SocialNetworkConnectRequest(facade, DTDSocialNetwork("vk")))
        run(SocialNetworkPostAction(facade, DTDSocialNetwork("vk"), "level up"))
        assertEquals("vk", sent("sc").single().getString("network"))
        assertEquals("level up", sent("sp").single().getString("reason"))
    }

    @Test
    fun subscriptionHistoryAnswersRestoreRequired() {
        start()
        // Restore is reported as required before any history is sent and as not required
        // afterwards.
        assertEquals(true, answer<Boolean> { RestoreHistoryRequiredRequest(facade, it) })
        run(SubscriptionHistoryAction(facade, listOf("""{"id":"s1"}""")))
        assertEquals("s1", sent("sbsr").single().getJSONArray("receipts").getJSONObject(0).getString("id"))
        assertEquals(false, answer<Boolean> { RestoreHistoryRequiredRequest(facade, it) })
    }

    @Test
    fun referrerProperties() {
        start()
        // The null Term is dropped by validateReferrer, so only "source" reaches the event.
        run(ReferrerRequest(facade, mutableMapOf(DTDReferralProperty.Source to "ads", DTDReferralProperty.Term to null)))
        val event = sent("rf").single()
        assertEquals("ads", event.getString("source"))
        assertTrue(!event.has("term"))
    }

    @Test
    fun setGetAndReplaceUserId() {
        start()
        run(SetUserIdRequest(facade, "u1"))
        assertEquals("u1", answer<String> { GetUserIdRequest(facade, it) })
        // Replacing "u1" with "u2" changes the id that later reads return.
        run(ReplaceUserIdRequest(facade, "u1", "u2"))
        assertEquals("u2", answer<String> { GetUserIdRequest(facade, it) })
    }

    @Test
    fun deviceId() {
        // ANDROID_ID is written before start so that the device id read at start returns it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        start()
        assertEquals("dev-1", answer<String> { GetDeviceIdAction(facade, it) })
    }

    @Test
    fun obfuscatedAccountIdHashesTheUserId() {
        start()
        run(SetUserIdRequest(facade, "u1"))
        // The expected value is the SHA-256 of "u1" as lower-case hex, two digits per byte.
        val expected = MessageDigest.getInstance("SHA-256").digest("u1".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, answer<String> { GetObfuscatedAccountIdAction(facade, it) })
    }

    @Test
    fun sdkVersion() {
        start()
        assertEquals("2.3.6", answer<String> { GetSdkVersionRequest(facade, it) })
    }

    @Test
    fun nothingIsSentWhileTrackingIsOff() {
        start()
        run(SetTrackingAvailabilityRequest(facade, false))
        assertEquals(false, answer<Boolean> { TrackingAvailabilityRequest(facade, it) })
        // Events made while tracking is off are dropped, not held back. After tracking is turned
        // on again, only "shown" arrives.
        run(custom("hidden"))
        run(SetTrackingAvailabilityRequest(facade, true))
        run(custom("shown"))
        assertEquals(listOf("shown"), sent("ce").map { it.getString("name") })
    }

    @Test
    fun serverConfigCanTurnTrackingOff() {
        // The server config alone switches tracking off, so even a valid custom event sends
        // nothing.
        start { data.getJSONObject("config").put("trackingEnabled", false) }
        assertEquals(false, answer<Boolean> { TrackingAvailabilityRequest(facade, it) })
        run(custom("win"))
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun serverConfigCanRemoveInactiveUsers() {
        // With removeInactiveUsers on, switching back to user "a" answers level 1, not the 4 that
        // was set before the switch.
        start { data.getJSONObject("config").put("removeInactiveUsers", true) }
        run(SetUserIdRequest(facade, "a"))
        run(SetCurrentLevelRequest(facade, 4))
        run(SetUserIdRequest(facade, "b"))
        run(SetUserIdRequest(facade, "a"))
        assertEquals(1, answer<Int> { GetCurrentLevelAction(facade, it) })
    }

    @Test
    fun bufferedEventsAreSentOnRequest() {
        start()
        // runIncoming plus drain leaves the event buffered. Only dispatchBufferedEvents sends it.
        QueueManager.runIncoming(custom("win"))
        drain()
        assertTrue(sent("ce").isEmpty())
        facade.dispatchBufferedEvents()
        drain()
        assertEquals(1, sent("ce").size)
    }

    @Test
    fun enoughEventsAreSentWithoutRequest() {
        // With eventsCount set to 2, two queued events are sent without any dispatch request.
        start { data.getJSONObject("config").put("eventsCount", 2) }
        QueueManager.runIncoming(custom("one"))
        QueueManager.runIncoming(custom("two"))
        drain()
        assertEquals(2, sent("ce").size)
    }

    @Test
    fun configExclusionDropsTheEvent() {
        start()
        // Only "win" arrives, so the config in use excludes the name "excluded_event".
        run(custom("excluded_event"))
        run(custom("win"))
        assertEquals(listOf("win"), sent("ce").map { it.getString("name") })
    }

    @Test
    fun callsBeforeTheStartLogAndAnswerDefaults() {
        // A facade that was never started. Each request is invoked directly and answers its
        // default, in order: "", true, 0, false.
        val idle = AnalyticsFacade()
        var answers = listOf<Any?>()
        GetSdkVersionRequest(idle) { answers += it }()
        TrackingAvailabilityRequest(idle) { answers += it }()
        GetCurrentLevelAction(idle) { answers += it }()
        RestoreHistoryRequiredRequest(idle) { answers += it }()
        assertEquals(listOf("", true, 0, false), answers)
        // The log names the public method getSDKVersion.
        assertTrue(ShadowLog.getLogsForTag("Eltenix").any { "getSDKVersion" in it.msg && "not initialized" in it.msg })
    }

    @Test
    fun invalidInputIsNotSent() {
        start()
        // A lower-case currency, level 0 and an empty event name are all rejected. The current
        // level stays at the 1 it had before the rejected call.
        run(CurrencyPaymentAction(facade, PaymentType.REAL, "pack", 1.99, "usd", "t1"))
        run(SetCurrentLevelRequest(facade, 0))
        run(custom(""))
        assertTrue(sent("rp").isEmpty() && sent("ce").isEmpty())
        assertEquals(1, answer<Int> { GetCurrentLevelAction(facade, it) })
    }
}
