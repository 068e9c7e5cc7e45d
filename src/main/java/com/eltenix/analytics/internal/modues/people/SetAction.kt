/*
 * Queued action behind PeopleManager.enqueueSet. After the initialization check, it validates
 * through validateParameter and stores the resulting key and value.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParam

class SetAction(
    private val manager: PeopleManager,
    private val key: String,
    private val value: PeopleParam
) : () -> Unit {

    private val methodName = "set"

    override fun invoke() {
        if (!manager.isInitialized(methodName)) return

        // A null result, from invalid or excluded input, ends the action without storing anything.
        PeopleManager.validateParameter(manager, key, value, methodName)?.also {
            manager.repository?.setValue(it.key, it.peopleParameter)
        }
    }
}
