/*
 * Queued action that checks a people property and its value, then increments that property in the
 * repository.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParam

class IncrementAction(
    private val manager: PeopleManager,
    private val key: String,
    private val value: PeopleParam
) : () -> Unit {

    private val methodName = "increment"

    override fun invoke() {
        if (!manager.isInitialized(methodName)) return

        val parameter = PeopleManager.validateParameter(manager, key, value, methodName)

        // Null means the key or value failed validation, a reserved key had the wrong value type,
        // or the key is excluded, so nothing is sent.
        if (parameter != null) {
            manager.repository?.increment(parameter.key, parameter.peopleParameter)
        }
    }
}
