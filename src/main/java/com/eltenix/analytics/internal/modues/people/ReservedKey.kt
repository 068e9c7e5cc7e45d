/*
 * Profile keys with a fixed spelling and value type. PeopleService.setValue checks the Cheater
 * spelling so that it can also record a CheaterEvent.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.BooleanParam
import com.eltenix.analytics.internal.domain.events.people.GenderParam
import com.eltenix.analytics.internal.domain.events.people.LongParam
import com.eltenix.analytics.internal.domain.events.people.PeopleParam

/** Keys with a fixed spelling and value type. */
enum class ReservedKey(val value: String, val type: Class<out PeopleParam>) {
    Age("age", LongParam::class.java),
    Gender("gender", GenderParam::class.java),
    Cheater("cheater", BooleanParam::class.java)
}
