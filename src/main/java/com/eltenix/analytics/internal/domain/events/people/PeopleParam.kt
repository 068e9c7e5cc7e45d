/*
 * Defines the closed set of typed values a people property can hold. Each one returns its raw
 * payload through value(): GenderParam returns its DTDGender and NullParam returns null.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.external.people.DTDGender

sealed class PeopleParam {
    abstract fun value(): Any?
}

data class StringParam(val value: String) : PeopleParam() {
    override fun value() = value
}

data class LongParam(val value: Long) : PeopleParam() {
    override fun value() = value
}

data class DoubleParam(val value: Double) : PeopleParam() {
    override fun value() = value
}

data class BooleanParam(val value: Boolean) : PeopleParam() {
    override fun value() = value
}

data class GenderParam(val gender: DTDGender) : PeopleParam() {
    override fun value() = gender
}

/**
 * Has no state, so every NullParam equals every other one and all of them hash to 0.
 */
class NullParam : PeopleParam() {
    override fun value(): Any? = null
    override fun equals(other: Any?) = other is NullParam
    override fun hashCode() = 0
    override fun toString() = "NullParam()"
}
