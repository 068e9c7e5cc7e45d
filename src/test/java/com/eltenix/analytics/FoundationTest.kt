/*
 * Robolectric unit tests that need no stub server. They cover writing models through DbTable and
 * reading them back, the PeopleJson format in both directions, rejections from ValidatorRules, the
 * version comparator and the ordering of users by session id.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.external.people.DTDGender
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.EventData
import com.eltenix.analytics.internal.domain.events.people.BooleanParam
import com.eltenix.analytics.internal.domain.events.people.DoubleParam
import com.eltenix.analytics.internal.domain.events.people.GenderParam
import com.eltenix.analytics.internal.domain.events.people.LongParam
import com.eltenix.analytics.internal.domain.events.people.NullParam
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleJson
import com.eltenix.analytics.internal.domain.events.people.StringParam
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialProgressModel
import com.eltenix.analytics.internal.helpfultools.VersionUtils
import com.eltenix.analytics.internal.modues.analytics.SessionIdComparator
import com.eltenix.analytics.internal.storage.sqlite.Database
import com.eltenix.analytics.internal.storage.sqlite.DbTable
import com.eltenix.analytics.internal.validator.ValidatorRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    /**
     * Six properties, each of a different param type including NullParam, so a single round trip
     * covers all of these types.
     */
    private val properties = mapOf(
        "name" to StringParam("Ann"), "age" to LongParam(30), "gender" to GenderParam(DTDGender.Female),
        "cheater" to BooleanParam(true), "score" to DoubleParam(1.5), "gone" to NullParam()
    )

    @Test
    fun modelsAreWrittenToAndReadBackFromTheGenericTable() {
        val db = Database(RuntimeEnvironment.getApplication()).writableDatabase
        val cards = DbTable(db, "people") { PeopleCard() }
        val card = PeopleCard(userId = 4, properties = properties.toMutableMap(), updated = true)
        // Saving the same card twice leaves one row, since single() succeeds. The second save's
        // cleared flag and the original idKey are what come back.
        cards.save(card)
        card.cleared = true
        cards.save(card)
        val read = cards.all().single()
        assertEquals(listOf(card.idKey, 4L, true, true), listOf(read.idKey, read.userId, read.updated, read.cleared))
        // The stored json decodes to exactly the original properties.
        assertEquals(properties, PeopleJson.fromJson(read.json))

        // The factory lambda supplies the empty model that each row is read into.
        val tutorials = DbTable(db, "tutorials") { TutorialProgressModel(-1, -1, 0) }
        tutorials.save(TutorialProgressModel(-1, 4, 3))
        tutorials.all().single().run { assertEquals("4 3", "$userId $step") }
    }

    @Test
    fun peopleJsonGoesBothWays() {
        assertEquals(properties, PeopleJson.fromJson(PeopleJson.toJson(properties)))
        // toJson writes an array of one-key objects in map order.
        assertEquals("""[{"age":30},{"cheater":true}]""", PeopleJson.toJson(mapOf("age" to LongParam(30), "cheater" to BooleanParam(true))))
    }

    @Test
    fun rulesRejectBadNames() {
        // One character over the limit, so 73 characters.
        val long = "x".repeat(ValidatorRules.MAX_NAME + 1)
        assertNull(ValidatorRules.validateCustomEvent("", emptyMap()))
        assertNull(ValidatorRules.validateCustomEvent(long, emptyMap()))
        assertNull(ValidatorRules.validateSocialNetworkConnect(DTDSocialNetwork("")))
        assertNull(ValidatorRules.validateUserId("SetUserId", null))
        // A valid previous id does not save the call when the new id is empty.
        assertNull(ValidatorRules.validateReplaceUserId("replaceUserId", "a", ""))
    }

    @Test
    fun rulesRejectNegativeAmounts() {
        assertNull(ValidatorRules.validateAdImpression("net", -0.1, "unit", "place"))
        assertNull(ValidatorRules.validateCurrencyAccrual("gold", -1, "quest"))
        // Level 2 is in range, yet the -5 resource rejects the whole call.
        assertNull(ValidatorRules.validateLevelUp(2, EventData(mapOf("gold" to -5L))))
        assertNull(ValidatorRules.validateFinishProgressionEvent("dungeon", DTDFinishProgressionEventParameters(true, -1)))
    }

    @Test
    fun rulesRejectBadCurrencyCodesAndTooManyParameters() {
        assertNull(ValidatorRules.validateCurrencyPayment("RealCurrencyPayment", "pack", 1.0, "usd", "t1"))
        // 0..MAX_PARAMS gives 21 entries, one more than allowed. The same keys, converted to Long
        // values, also fail the balance check.
        val many = (0..ValidatorRules.MAX_PARAMS).associate { "k$it" to it }
        assertNull(ValidatorRules.validateCustomEvent("many", many))
        assertNull(ValidatorRules.validateCurrentBalance(EventData(many.mapValues { it.value.toLong() })))
    }

    @Test
    fun rulesRejectOutOfRangeLevelsAndBadReceipts() {
        assertNull(ValidatorRules.validateLevelUp(0, EventData(emptyMap())))
        assertNull(ValidatorRules.validateSubscriptionHistory(listOf("not json")))
        assertNull(ValidatorRules.validateReferrer(mutableMapOf()))
    }

    @Test
    fun versionsOfUnequalLengthAndWithSuffixesCompare() {
        val comparator = VersionUtils.comparator
        // Missing parts compare as zero, so "1.2" equals "1.2.0".
        assertEquals(0, comparator.compare("1.2", "1.2.0"))
        assertEquals(-1, comparator.compare("1.2", "1.2.1"))
        // Parts compare as numbers, so 10 beats 9.
        assertEquals(1, comparator.compare("1.10.0", "1.9"))
        // After equal numbers, a longer suffix is greater, and no suffix sorts below any suffix.
        assertEquals(1, comparator.compare("1.2ab", "1.2a"))
        assertEquals(-1, comparator.compare("1.2a", "1.2ab"))
        assertEquals(-1, comparator.compare("1.2", "1.2a"))
        // A part that is not a number makes the result null.
        assertNull(comparator.compare("1.x", "1.2"))
    }

    @Test
    fun usersAreOrderedBySessionIdWithNoneLast() {
        // The user with no session id sorts last; the others sort by ascending session id.
        val users = listOf(User(userId = "none"), User(userId = "late", sessionId = 9), User(userId = "early", sessionId = 2))
        assertEquals(listOf("early", "late", "none"), users.sortedWith(SessionIdComparator()).map { it.userId })
    }
}
