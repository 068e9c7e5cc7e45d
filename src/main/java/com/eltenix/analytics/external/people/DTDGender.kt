/*
 * Lists the gender values, each with the lowercase string stored for it.
 */
package com.eltenix.analytics.external.people

enum class DTDGender(val value: String) { Unknown("unknown"), Male("male"), Female("female") }
