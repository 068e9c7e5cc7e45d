/*
 * Defines the public parameter types that the app passes into analytics actions.
 */
package com.eltenix.analytics.external.analytics

interface DTDIdentifiersListener {
    fun didReceiveEltenixId(eltenixId: Long)
}

enum class DTDAccrualType { Earned, Bought }

/**
 * key is the lowercase string each referral property is recorded under.
 */
enum class DTDReferralProperty(val key: String) {
    Source("source"), Medium("medium"), Campaign("campaign"), Content("content"), Term("term")
}

class DTDSocialNetwork(val name: String)

class DTDCustomEventParameters(private val params: Map<String, Any?> = emptyMap()) {
    fun getParams(): Map<String, Any?> = params
}

/**
 * clone is the data-class copy: a new instance with the same values.
 */
data class DTDStartProgressionEventParameters(val difficulty: Int? = null, val source: String? = null) {
    fun clone() = copy()
}

data class DTDFinishProgressionEventParameters(val successfulCompletion: Boolean, val duration: Long) {
    fun clone() = copy()
}
