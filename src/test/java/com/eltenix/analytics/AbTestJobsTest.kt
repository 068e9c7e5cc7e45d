/*
 * Tests the A/B-test module against the stub server by using the ServerTest helpers.
 * listener.calls collects callback strings in call order. server.offers lists experiment ids in
 * the order offers reached the stub. Events named "level_done" and "shop_open" are what trigger
 * the offers in these tests.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.internal.modues.abtest.AbTestManager
import com.eltenix.analytics.internal.modues.analytics.CustomEventAction
import com.eltenix.analytics.internal.modues.analytics.SetUserIdRequest
import com.eltenix.analytics.internal.queue.QueueManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AbTestJobsTest : ServerTest() {
    /**
     * A getter, so Eltenix.abTest is read afresh on each use, after start has run.
     */
    private val abTest get() = Eltenix.abTest

    /**
     * The event has no parameters; only its name matters to the experiment triggers.
     */
    private fun event(name: String) = CustomEventAction(Eltenix.analytics, name, DTDCustomEventParameters())

    /** The stub gives the first user eltenix id 1, so experiment 7 puts it in group B. */
    private fun acceptOffer() {
        start()
        run(event("level_done"))
    }

    @Test
    fun remoteConfigIsReceived() {
        start()
        // Starting alone yields exactly one callback, with no offer.
        assertEquals(listOf("received Success"), listener.calls)
    }

    @Test
    fun aSuitableEventGetsAnOfferAccepted() {
        acceptOffer()
        // The config is received twice, each time followed by prepare, and then the change
        // succeeds. The accepted experiment's config is {reward: 20}.
        assertEquals(listOf("received Success", "prepare", "received Success", "prepare", "changed Success"), listener.calls)
        assertEquals(mapOf("reward" to 20), abTest.config)
    }

    @Test
    fun applyConfigActivatesTheExperiment() {
        acceptOffer()
        // The experiment must be applied before later events carry the group marker.
        abTest.applyConfig()
        run(event("after"))
        assertEquals("B", server.packages.last().getJSONObject("marker").getString("group"))
        assertEquals(mapOf("reward" to 20), abTest.config)
    }

    @Test
    fun resetConfigCancelsTheExperiment() {
        acceptOffer()
        abTest.applyConfig()
        // Resetting after apply both empties the config and removes the marker from later
        // packages.
        abTest.resetConfig()
        run(event("after"))
        assertTrue(abTest.config.isEmpty())
        assertTrue(!server.packages.last().has("marker"))
    }

    @Test
    fun anExperimentOutsideTheAudienceIsNotOffered() {
        // Raises the first experiment's minimum app version so that the app falls outside its
        // audience. No offer is made at all.
        start { data.getJSONArray("experiments").getJSONObject(0).getJSONObject("audience").put("minAppVersion", "1.10") }
        run(event("level_done"))
        assertTrue(server.offers.isEmpty())
    }

    @Test
    fun aRefusedExperimentIsNotOfferedAgain() {
        start()
        // The first "shop_open" offer of experiment 8 is refused, and the second "shop_open" does
        // not offer 8 again. A later "level_done" still offers experiment 7, and that offer
        // succeeds.
        run(event("shop_open"))
        run(event("shop_open"))
        assertEquals("changed Failure [A/B-Test Module] Server refused to conduct the experiment", listener.calls.last())
        assertEquals(listOf(8L), server.offers)
        run(event("level_done"))
        assertEquals(listOf(8L, 7L), server.offers)
        assertEquals("changed Success", listener.calls.last())
        assertEquals(mapOf("reward" to 20), abTest.config)
    }

    @Test
    fun anOfferAfterTheActivationTimeIsRefused() {
        // The stub delays its offer reply past the activation hold-up time, so the change fails
        // and no config is kept.
        start(activationHoldUpTime = 0.2) { offerDelay = 600 }
        run(event("level_done"))
        assertTrue(listener.calls.last().startsWith("changed Failure [A/B-Test Module] Offer from eltenix not received within"))
        assertTrue(abTest.config.isEmpty())
    }

    @Test
    fun goingToTheBackgroundDuringAnOfferRefusesIt() {
        start { offerDelay = 300 }
        // runIncoming queues without waiting, so stopActivity lands while the offer is still
        // pending. drain then lets the refusal complete.
        QueueManager.runIncoming(event("level_done"))
        abTest.stopActivity()
        drain()
        assertTrue("changed Failure [A/B-Test Module] Offer refused, because application enter background" in listener.calls)
        assertTrue(abTest.config.isEmpty())
    }

    @Test
    fun aNewUserLeavesTheExperiment() {
        acceptOffer()
        abTest.applyConfig()
        drain()
        // Counts calls up to here, so that only the callbacks caused by the new user id are
        // compared.
        val before = listener.calls.size
        run(SetUserIdRequest(Eltenix.analytics, "u2"))
        // Switching user runs prepare, a successful change and a fresh receive, and leaves the
        // config empty.
        assertEquals(listOf("prepare", "changed Success", "received Success"), listener.calls.drop(before))
        assertTrue(abTest.config.isEmpty())
    }

    @Test
    fun resetAndApplyBeforeTheStartOnlyLog() {
        // A fresh manager that was never started. Both calls only log "not initialized" errors
        // under the "Eltenix" tag.
        AbTestManager().run {
            resetConfig()
            applyConfig()
        }
        drain()
        val errors = ShadowLog.getLogsForTag("Eltenix").map { it.msg }
        assertTrue(listOf("resetConfig", "applyConfig").all { method -> errors.any { method in it && "not initialized" in it } })
    }
}
