/*
 * Puts people-property calls onto QueueManager's incoming queue and guards each one against a
 * missing repository. Each queued action first calls isInitialized, which logs and stops the
 * action while repository is null. Then it checks the key and value before calling the repository.
 * In validateParameter and the get path, a key that matches a ReservedKey value in any letter case
 * is replaced by that value's own spelling. Keys that Validator excludes under "pl" are dropped.
 * repository is set from outside; until then actions only log, and get requests answer null.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParam
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

class PeopleManager {

    var repository: PeopleRepository? = null

    /**
     * Returns true only when a repository is set. Otherwise it logs an error naming methodName and
     * returns false.
     */
    fun isInitialized(methodName: String): Boolean {
        return if (repository == null) {
            Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!")
            false
        } else
            true
    }

    fun enqueueSet(key: String, value: PeopleParam) {
        QueueManager.runIncoming(SetAction(this, key, value))
    }

    /**
     * Unlike enqueueSet, this path does not replace reserved keys or check reserved value types.
     * It uses validateSet and then drops excluded keys.
     */
    fun enqueueSetValue(methodName: String, key: String, value: PeopleParam) = QueueManager.runIncoming {
        if (!isInitialized(methodName)) return@runIncoming
        PeopleValidatorRules.validateSet(methodName, key, value)?.also { p ->
            if (!Validator.isExcluded("pl", p.key))
                repository?.setValue(p.key, p.peopleParameter)
        }
    }

    fun enqueueGetValue(methodName: String, key: String, completionHandler: (PeopleParam?) -> Unit) =
        QueueManager.runIncoming {
            // The handler is still called, with null, so a caller gets an answer even before
            // initialization.
            if (!isInitialized(methodName)) {
                completionHandler(null)
                return@runIncoming
            }

            val processedKey = PeopleValidatorRules.validateKey(methodName, key)

            if (processedKey != null) {
                // The key is matched against every ReservedKey value without regard to case, and
                // the first match wins. A matched key is looked up under the ReservedKey's
                // spelling; other keys pass unchanged.
                val reserved =
                    ReservedKey.values().firstOrNull { processedKey.equals(it.value, true) }

                repository?.getValue(reserved?.value ?: processedKey, completionHandler)
            } else {
                // The handler also gets null when key validation fails.
                completionHandler(null)
            }
        }

    fun enqueueIncrement(key: String, value: PeopleParam) {
        QueueManager.runIncoming(IncrementAction(this, key, value))
    }

    companion object {
        fun validateParameter(
            owner: PeopleManager,
            key: String,
            value: PeopleParam,
            methodName: String
        ): PeopleValidatorRules.ValidPeopleParameter? {

            // The key is matched without regard to case against each ReservedKey value, and the
            // first match wins.
            val reserved = ReservedKey.values().firstOrNull { key.equals(it.value, true) }
            // Reserved keys are written in their canonical spelling
            val checkedKey = reserved?.value ?: key

            // A reserved key whose value has the wrong type is rejected before the general set
            // rules run.
            if (reserved != null && !PeopleValidatorRules.validateReservedValueType(reserved, value))
                return null

            val parameter = PeopleValidatorRules.validateSet(methodName, checkedKey, value)
            // Exclusion is checked on the canonical key, so an excluded reserved key is dropped
            // whatever letter case the caller used.
            return if (Validator.isExcluded("pl", checkedKey)) null else parameter
        }
    }
}
