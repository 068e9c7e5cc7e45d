package com.eltenix.analytics.internal.validator

internal object Validator {
    /** From the applied config: event code to its excluded keys; an empty list excludes the whole code. */
    var exclusions: Map<String, List<String>> = emptyMap()

    fun isExcluded(code: String, key: Any?): Boolean {
        val keys = exclusions[code] ?: return false
        // A null key matches only when the code's list is empty. With {"pl": ["secret"]}, only key
        // "secret" is dropped.
        return keys.isEmpty() || key?.toString() in keys
    }

    fun inInterval(method: String, argName: String, value: Int, min: Int, max: Int) =
        ValidatorRules.check(method, value in min..max, "$argName $value is not in [$min, $max]")
}
