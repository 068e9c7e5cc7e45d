/*
 * Storage operations the people actions call once validation passes. getValue answers through its
 * completion handler instead of returning a value.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParam

interface PeopleRepository {
    fun setValue(key: String, value: PeopleParam)
    fun getValue(key: String, completionHandler: (PeopleParam?) -> Unit)
    fun increment(key: String, value: PeopleParam)
    fun unset(keys: List<String>)
    fun clearUser()
}
