/*
 * Queued action that removes several people properties at once. It first replaces reserved keys
 * with their canonical spelling, then validates the list and drops excluded keys.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

class UnsetAction(
    private val manager: PeopleManager,
    private val keys: List<String>
) : () -> Unit {

    private val methodName = "unset"

    override fun invoke() {
        if (!manager.isInitialized(methodName)) return

        // Each key matching a ReservedKey value without regard to case is replaced by that value.
        // Later checks then see one spelling.
        val canonicalKeys = keys.map { key ->
            ReservedKey.values().firstOrNull { key.equals(it.value, true) }?.value ?: key
        }

        // Exclusion is checked after validateUnset, on the canonical keys.
        val list = PeopleValidatorRules.validateUnset(methodName, canonicalKeys)
            .filter { !Validator.isExcluded("pl", it) }

        // An empty list, from empty input or from every key being filtered out, makes no
        // repository call.
        if (list.isNotEmpty()) {
            manager.repository?.unset(list)
        }
    }
}
