/*
 * Base for Robolectric tests that run the library against a fresh StubServer for each test. start
 * lets the test set up the server, gives the app version "1.2", initializes Eltenix with the
 * server's loopback address and a Recorder as its remote config listener, then drains. drain, run
 * and answer all push work through QueueManager's incoming queue and the main looper, so tests
 * read server.events or listener.calls only after that work has finished. stopServer frees the
 * server's port after each test.
 */
package com.eltenix.analytics

import android.os.Looper
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the library on a stub server; drain() waits until the queue has run what was put on it. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    /**
     * A var, so a test can swap in a StubServer built from other JSON before calling start.
     */
    var server = StubServer()
    val listener = Recorder()
    val app get() = RuntimeEnvironment.getApplication()

    fun start(activationHoldUpTime: Double = 5.0, configure: StubServer.() -> Unit = {}) {
        server.configure()
        // Sets the version in Robolectric's shadow package info before initialize, so the library
        // reads "1.2".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2"
        Eltenix.initialize(app, "app-key", server.address, activationHoldUpTime, remoteConfigListener = listener)
        drain()
    }

    /**
     * Each round queues a latch task and waits up to 20 seconds for it, then runs what the main
     * looper holds. Four rounds let work that one round queues or posts finish in a later round.
     */
    fun drain() = repeat(4) {
        val latch = CountDownLatch(1)
        QueueManager.runIncoming { latch.countDown() }
        latch.await(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs a first-commit action on the queue, as the library's API does, then sends the buffer. */
    fun run(action: () -> Unit) {
        QueueManager.runIncoming(action)
        drain()
        // This runs only after the first drain, so the action's events are already buffered. The
        // second drain lets their sending finish before sent() is read.
        Eltenix.analytics.dispatchBufferedEvents()
        drain()
    }

    /**
     * request takes the callback and returns the task to queue. answer<Long> { cb -> { cb(7L) } }
     * gives 7. It gives null if the callback has not run by the end of drain.
     */
    fun <T> answer(request: ((T) -> Unit) -> () -> Unit): T? {
        var result: T? = null
        QueueManager.runIncoming(request { result = it })
        drain()
        return result
    }

    /**
     * Flattens the events of all received packages. org.json's getString throws if an event has no
     * "code".
     */
    fun sent(code: String): List<JSONObject> = server.events.filter { it.getString("code") == code }

    @After
    fun stopServer() = server.stop()
}

/** Each listener call as a line: "received Success", "prepare", "changed Failure <message>". */
class Recorder : DTDRemoteConfigListener {
    /**
     * A concurrent list, so calls from other threads can be added while the test reads it.
     */
    val calls = CopyOnWriteArrayList<String>()

    override fun onReceived(result: DTDRemoteConfigReceiveResult) {
        calls += "received $result"
    }

    override fun onPrepareToChange() {
        calls += "prepare"
    }

    override fun onChanged(result: DTDRemoteConfigChangeResult, exception: Exception?) {
        // trim drops the trailing space when there is no exception, giving "changed Success".
        calls += "changed $result ${exception?.message ?: ""}".trim()
    }
}
