/*
 * Checks that an A$11 built on the stub A turns a("show", {"id":1}) into the single message
 * show:{"id":1}.
 */
package com.ironsource.sdk.controller

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class AdForwarderTest {
    @Test
    fun theControllerGetsTheMessageBuiltFromTheEventAndItsJson() {
        val controller = A()
        `A$11`(controller).a("show", JSONObject().put("id", 1))
        assertEquals(listOf("""show:{"id":1}"""), controller.messages)
    }
}
