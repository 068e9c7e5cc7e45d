/*
 * Checks people-property keys and values before they are stored. Each rule reports a problem
 * through ValidatorRules.check and answers null, a filtered list or false.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.domain.events.people.PeopleParam
import com.eltenix.analytics.internal.domain.events.people.StringParam
import com.eltenix.analytics.internal.modues.people.ReservedKey

object PeopleValidatorRules {
    const val MAX_VALUE = 255

    data class ValidPeopleParameter(val key: String, val peopleParameter: PeopleParam)

    /**
     * Answers the key itself, or null when it is empty or longer than ValidatorRules.MAX_NAME.
     */
    fun validateKey(methodName: String, key: String) = key.takeIf { ValidatorRules.isName(methodName, "key", key) }

    fun validateSet(methodName: String, key: String, value: PeopleParam): ValidPeopleParameter? {
        // Only a StringParam has its length limited. Any other param turns into empty text here,
        // so it always passes the length check.
        val text = (value as? StringParam)?.value ?: ""
        return if (validateKey(methodName, key) != null &&
            ValidatorRules.check(methodName, text.length <= MAX_VALUE, "a value must have at most $MAX_VALUE characters")
        ) ValidPeopleParameter(key, value) else null
    }

    /**
     * Bad keys are logged and dropped. Order and duplicates among the good keys are kept.
     */
    fun validateUnset(methodName: String, keys: List<String>) = keys.filter { validateKey(methodName, it) != null }

    /**
     * Always logs under the method name "set", whichever caller uses it.
     */
    fun validateReservedValueType(reserved: ReservedKey, value: PeopleParam) =
        ValidatorRules.check("set", reserved.type.isInstance(value), "${reserved.value} takes a ${reserved.type.simpleName}")
}
