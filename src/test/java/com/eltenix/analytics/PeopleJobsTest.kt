/*
 * Tests the people module against the stub server. Values are read back through the getValue
 * queue, and properties leave in "pl" events after a flush. Covered cases are reserved-key
 * spelling, set, increment, unset and clear, the extra cheater event, and rejection by reserved
 * type or by config exclusion.
 */
package com.eltenix.analytics

import com.eltenix.analytics.internal.domain.events.people.BooleanParam
import com.eltenix.analytics.internal.domain.events.people.LongParam
import com.eltenix.analytics.internal.domain.events.people.NullParam
import com.eltenix.analytics.internal.domain.events.people.PeopleParam
import com.eltenix.analytics.internal.domain.events.people.StringParam
import com.eltenix.analytics.internal.modues.people.ClearUserAction
import com.eltenix.analytics.internal.modues.people.PeopleManager
import com.eltenix.analytics.internal.modues.people.UnsetAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PeopleJobsTest : ServerTest() {
    private val people get() = Eltenix.people

    /**
     * Wraps enqueueGetValue in a block so that answer can hand it the handler. The manager can be
     * swapped for one that was never started.
     */
    private fun value(key: String, manager: PeopleManager = people) =
        answer<PeopleParam?> { handler -> { manager.enqueueGetValue("getValue", key, handler) } }

    /** The parameters of the last PropertiesEvent the server received, after a flush. */
    private fun sentProperties(): Any? {
        run {}
        return sent("pl").last().get("parameters")
    }

    @Test
    fun setStoresReservedKeysInTheirCanonicalSpelling() {
        start()
        // "AGE" is stored and sent under the reserved spelling "age".
        people.enqueueSet("AGE", LongParam(30))
        assertEquals(LongParam(30), value("age"))
        assertEquals(30, (sentProperties() as JSONObject).getInt("age"))
    }

    @Test
    fun setValue() {
        start()
        people.enqueueSetValue("setString", "nick", StringParam("ann"))
        assertEquals(StringParam("ann"), value("nick"))
        assertEquals("ann", (sentProperties() as JSONObject).getString("nick"))
    }

    @Test
    fun getValueAnswersNullForAnUnknownKeyAndBeforeTheStart() {
        // An unstarted manager and an unknown key both answer null.
        assertNull(value("nick", PeopleManager()))
        start()
        assertNull(value("nick"))
    }

    @Test
    fun incrementAddsToTheStoredNumber() {
        start()
        people.enqueueIncrement("score", LongParam(2))
        // Increments add up, 2 + 3 = 5, and the sum is what the server receives.
        people.enqueueIncrement("score", LongParam(3))
        assertEquals(LongParam(5), value("score"))
        assertEquals(5, (sentProperties() as JSONObject).getInt("score"))
    }

    @Test
    fun unsetKeepsTheKeyAsNull() {
        start()
        people.enqueueSetValue("setString", "nick", StringParam("ann"))
        // Unset keeps the key with NullParam, which is sent as a JSON null.
        run(UnsetAction(people, listOf("nick")))
        assertEquals(NullParam(), value("nick"))
        assertTrue((sentProperties() as JSONObject).isNull("nick"))
    }

    @Test
    fun clearUserSendsClearedProperties() {
        start()
        people.enqueueSetValue("setString", "nick", StringParam("ann"))
        // Clearing removes the key entirely, and the whole parameters field goes out as
        // JSONObject.NULL.
        run(ClearUserAction(people))
        assertNull(value("nick"))
        assertEquals(JSONObject.NULL, sentProperties())
    }

    @Test
    fun cheaterAlsoRecordsACheaterEvent() {
        start()
        // The reserved key matches despite its capital letter and also sends a "ch" event.
        people.enqueueSet("Cheater", BooleanParam(true))
        run {}
        assertTrue(sent("ch").single().getBoolean("cheater"))
    }

    @Test
    fun wrongReservedTypesAndExcludedKeysAreNotWritten() {
        // Excludes the key "secret" for "pl". A StringParam for the reserved "gender" fails the
        // type rule, and both set paths skip "secret", so no "pl" event is sent.
        start { data.getJSONObject("config").getJSONObject("exclusions").put("pl", org.json.JSONArray().put("secret")) }
        people.enqueueSet("gender", StringParam("x"))
        people.enqueueSet("secret", StringParam("x"))
        people.enqueueSetValue("setString", "secret", StringParam("x"))
        assertNull(value("gender"))
        assertNull(value("secret"))
        run {}
        assertTrue(sent("pl").isEmpty())
    }
}
