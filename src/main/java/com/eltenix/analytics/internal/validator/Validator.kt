package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger

internal object Validator {
    /** From the applied config: event code to its excluded keys; an empty list excludes the whole code. */
    var exclusions: Map<String, List<String>> = emptyMap()

    fun isExcluded(code: String, key: Any?): Boolean {
        val keys = exclusions[code] ?: return false
        return keys.isEmpty() || key?.toString() in keys
    }

    fun inInterval(method: String, argName: String, value: Int, min: Int, max: Int): Boolean {
        if (value in min..max) return true
        Logger.error("In the $method method an error has occurred: $argName $value is not in [$min, $max]")
        return false
    }
}
