package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.internal.modues.analytics.CustomEventAction
import com.eltenix.analytics.internal.modues.analytics.GetSdkVersionRequest
import org.junit.Assert.assertEquals
import org.junit.Test

class AnalyticsJobsTest : ServerTest() {
    private val facade get() = Eltenix.analytics

    @Test
    fun customEvent() {
        start()
        run(CustomEventAction(facade, "win", DTDCustomEventParameters(mapOf("coins" to 5))))
        val event = sent("ce").single()
        assertEquals("win", event.getString("name"))
        assertEquals(5, event.getJSONObject("parameters").getInt("coins"))
    }

    @Test
    fun sdkVersion() {
        start()
        assertEquals("2.3.6", answer<String> { GetSdkVersionRequest(facade, it) })
    }
}
