/*
 * Tests what the library does at and around start, each against the stub server. They cover the
 * eltenix id handed to a listener, the case where /config can't be reached, the thread that runs
 * initialization callbacks, how an activity's start and stop set the sessionId of sent events, and
 * the install referrer being sent once. Each test calls start, triggers the library through the
 * queue, a broadcast or an activity, drains, then checks the recorded ids, threads or the events
 * the server received.
 */
package com.eltenix.analytics

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.domain.events.people.StringParam
import com.eltenix.analytics.internal.modues.analytics.CustomEventAction
import com.eltenix.analytics.internal.modues.observers.EltenixIdListenerUpdate
import com.eltenix.analytics.internal.queue.QueueManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartJobsTest : ServerTest() {
    /**
     * Every id passed to idListener, in order.
     */
    private val ids = mutableListOf<Long>()
    private val idListener = object : DTDIdentifiersListener {
        override fun didReceiveEltenixId(eltenixId: Long) {
            ids += eltenixId
        }
    }

    private fun listenForIds() {
        // Registers idListener through the queue. The drain lets it be called before the
        // assertion.
        QueueManager.runIncoming(EltenixIdListenerUpdate(Eltenix.identifiers, idListener))
        drain()
    }

    @Test
    fun theListenerReceivesTheEltenixIdTheServerHandedOut() {
        start()
        listenForIds()
        // The stub gives 1 to the first userId it sees, because its id map starts empty.
        assertEquals(listOf(1L), ids)
    }

    @Test
    fun aZeroEltenixIdIsDropped() {
        // Stopping the server first means /config gives no id, and the listener must not be
        // called.
        server.stop()
        start()
        listenForIds()
        assertTrue(ids.isEmpty())
    }

    @Test
    fun theInitializationCallbackRunsOnTheMainThreadBeforeAndAfterTheStart() {
        val threads = mutableListOf<Boolean>()
        // With ready cleared, the first callback must wait for initialization. The second is set
        // after start and must run too, both on the main looper.
        Eltenix.identifiers.ready = false
        Eltenix.identifiers.setCallback { threads += Looper.myLooper() == Looper.getMainLooper() }
        start()
        Eltenix.identifiers.setCallback { threads += Looper.myLooper() == Looper.getMainLooper() }
        drain()
        assertEquals(listOf(true, true), threads)
    }

    @Test
    fun anActivityOpensAndClosesASession() {
        start()
        // setup drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Eltenix.people.enqueueSetValue("setString", "nick", StringParam("ann"))
        drain()
        activity.stop()
        drain()
        // This custom event is sent after the activity stopped, so its sessionId is expected to be
        // 0. The "al" and "pl" events carry the session's positive id.
        run(CustomEventAction(Eltenix.analytics, "later", DTDCustomEventParameters()))
        val sessionId = sent("al").single().getLong("sessionId")
        assertTrue(sessionId > 0)
        assertEquals(0, sent("ce").single().getLong("sessionId"))
        assertEquals(sessionId, sent("pl").single().getLong("sessionId"))
    }

    @Test
    fun theInstallReferrerReachesTheServerOnce() {
        start()
        // The same referrer is broadcast twice, but only one "rf" event may arrive.
        repeat(2) { app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store")) }
        drain()
        assertEquals("utm_source=store", sent("rf").single().getString("source"))
    }
}
