/*
 * Validates analytics method arguments before anything is sent. Each validate method first builds
 * the result value and then applies takeIf to a chain of checks joined with &&. Because && stops
 * at the first false rule, only that rule's problem is logged. Every check passes its method name
 * through to Logger, so the message names the method that received the bad argument. The small
 * data classes only carry the checked values on to the caller.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.domain.events.EventData
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal data class PaymentData(val productId: String, val price: Double, val currency: String, val transactionId: String)

/** Named by its network, the key that "sp" exclusions list. */
internal class SocialNetworkPostData(val network: String, val message: String) {
    /**
     * Validator.isExcluded compares keys through toString. A post with network "vk" therefore
     * matches an exclusion entry "vk", and the message never takes part in the match.
     */
    override fun toString() = network
}

internal data class ValidateAdImpressionData(val network: String, val revenue: Double, val unit: String, val placement: String)
/**
 * boundedResources is the EventData whose values isResources has already checked.
 */
internal data class VirtualPaymentData(val purchaseId: String, val purchaseType: String, val boundedResources: EventData)
internal data class AccrualData(val currencyName: String, val source: String)
internal data class CustomEventData(val name: String, val params: Map<String, Any?>)
internal data class FinishProgressionData(val eventName: String, val parameters: DTDFinishProgressionEventParameters)
internal data class ReplaceUserIdData(val prevUserName: String, val userName: String)

/** Each rule logs what is wrong and answers null (or false), else the value to send. */
internal object ValidatorRules {
    /**
     * Names from 1 to 72 characters pass, while a 73-character name fails. Length counts UTF-16
     * chars.
     */
    const val MAX_NAME = 72
    /**
     * A map of 20 entries passes; 21 entries fail.
     */
    const val MAX_PARAMS = 20

    /**
     * Logs only on failure and returns the flag unchanged, so rules can be chained with &&.
     */
    fun check(method: String, valid: Boolean, problem: String): Boolean {
        if (!valid) Logger.error("In the $method method an error has occurred: $problem")
        return valid
    }

    /**
     * Both null and "" fail the check.
     */
    fun isName(method: String, arg: String, value: String?) =
        check(method, !value.isNullOrEmpty() && value.length <= MAX_NAME, "$arg must have 1 to $MAX_NAME characters")

    /**
     * Zero passes. NaN fails, since NaN >= 0 is false.
     */
    private fun isAmount(method: String, arg: String, value: Double) = check(method, value >= 0, "$arg must not be negative")

    /**
     * The size is checked before any key. all stops at the first bad key, so at most one key
     * problem is logged. Values are not checked here.
     */
    private fun isParams(method: String, params: Map<String, Any?>) =
        check(method, params.size <= MAX_PARAMS, "more than $MAX_PARAMS parameters") &&
                params.keys.all { isName(method, "a parameter key", it) }

    /**
     * Every value is compared as a Double, so a resource of -5 rejects the whole map.
     */
    private fun isResources(method: String, data: EventData) =
        isParams(method, data.values) && data.values.values.all { isAmount(method, "a value", it.toDouble()) }

    fun validateAdImpression(network: String, revenue: Double, unit: String, placement: String) =
        ValidateAdImpressionData(network, revenue, unit, placement).takeIf {
            isName("adImpression", "network", network) && isAmount("adImpression", "revenue", revenue) &&
                    isName("adImpression", "adUnit", unit) && isName("adImpression", "placement", placement)
        }

    fun validateVirtualCurrencyPayment(purchaseId: String, purchaseType: String, amount: Long, data: EventData) =
        VirtualPaymentData(purchaseId, purchaseType, data).takeIf {
            isName("virtualCurrencyPayment", "purchaseId", purchaseId) && isName("virtualCurrencyPayment", "purchaseType", purchaseType) &&
                    isAmount("virtualCurrencyPayment", "amount", amount.toDouble()) && isResources("virtualCurrencyPayment", data)
        }

    fun validateCurrencyAccrual(currencyName: String, amount: Long, source: String) =
        AccrualData(currencyName, source).takeIf {
            isName("currencyAccrual", "currencyName", currencyName) && isAmount("currencyAccrual", "amount", amount.toDouble()) &&
                    isName("currencyAccrual", "source", source)
        }

    /**
     * matches needs the whole string to be three upper-case ASCII letters: "USD" passes and "usd"
     * fails.
     */
    fun validateCurrencyPayment(method: String, productId: String, price: Double, currency: String, transactionId: String) =
        PaymentData(productId, price, currency, transactionId).takeIf {
            isName(method, "productId", productId) && isAmount(method, "price", price) &&
                    check(method, currency.matches(Regex("[A-Z]{3}")), "currency must be a three-letter ISO code") &&
                    isName(method, "transactionId", transactionId)
        }

    /**
     * Only the count and the keys are checked, so negative balances pass.
     */
    fun validateCurrentBalance(data: EventData) = data.takeIf { isParams("currentBalance", data.values) }

    /**
     * Parameter values are never checked and may be null.
     */
    fun validateCustomEvent(eventName: String, params: Map<String, Any?>) =
        CustomEventData(eventName, params).takeIf { isName("customEvent", "eventName", eventName) && isParams("customEvent", params) }

    /**
     * The name is checked but is not part of the result, which is the params object itself.
     */
    fun validateStartProgressionEvent(eventName: String, params: DTDStartProgressionEventParameters) =
        params.takeIf { isName("startProgressionEvent", "eventName", eventName) }

    fun validateFinishProgressionEvent(eventName: String, params: DTDFinishProgressionEventParameters) =
        FinishProgressionData(eventName, params).takeIf {
            isName("finishProgressionEvent", "eventName", eventName) && isAmount("finishProgressionEvent", "duration", params.duration.toDouble())
        }

    /**
     * Level 0 fails and level 1 passes. The upper bound is Int.MAX_VALUE - 1.
     */
    fun validateLevelUp(level: Int, data: EventData) =
        data.takeIf { Validator.inInterval("levelUp", "The level argument value", level, 1, Int.MAX_VALUE - 1) && isResources("levelUp", data) }

    fun validateReferrer(properties: Map<DTDReferralProperty, String?>): Map<DTDReferralProperty, String>? {
        // Null and empty values are dropped before the emptiness check. For example, {Source:
        // "ads", Term: null} becomes {Source: "ads"}. The !! relies on that filter having removed
        // the nulls.
        val valid = properties.filterValues { !it.isNullOrEmpty() }.mapValues { it.value!! }
        return valid.takeIf { check("referrer", it.isNotEmpty(), "no referral property is set") }
    }

    fun validateUserId(method: String, userId: String?) = userId.takeIf { isName(method, "userId", userId) }

    /**
     * The previous id is checked first. If it fails, the new id is neither checked nor logged.
     */
    fun validateReplaceUserId(method: String, prevUserId: String?, userId: String?) =
        if (isName(method, "previous userId", prevUserId) && isName(method, "userId", userId)) ReplaceUserIdData(prevUserId!!, userId!!) else null

    /**
     * The rule checks the network's name string, so DTDSocialNetwork("") gives null.
     */
    fun validateSocialNetworkConnect(network: DTDSocialNetwork) = network.name.takeIf { isName("socialNetworkConnect", "network", it) }

    fun validateSocialNetworkPost(network: DTDSocialNetwork, reason: String) =
        SocialNetworkPostData(network.name, reason).takeIf {
            isName("socialNetworkPost", "network", network.name) && isName("socialNetworkPost", "reason", reason)
        }

    /**
     * Every receipt is parsed before the emptiness check. The first receipt that is not JSON
     * throws out of map, and the whole list is rejected with one logged error. An empty list
     * parses fine and then fails the emptiness check.
     */
    fun validateSubscriptionHistory(receipts: List<String>): List<JSONObject>? = try {
        receipts.map { JSONObject(it) }.takeIf { check("subscriptionHistory", it.isNotEmpty(), "the history is empty") }
    } catch (e: JSONException) {
        Logger.error("In the subscriptionHistory method an error has occurred: a receipt is not JSON", e)
        null
    }

    /**
     * Step 2 is returned. Any step below -3 gives null.
     */
    fun validateTutorial(step: Int) = step.takeIf { Validator.inInterval("tutorial", "The step argument value", step, -3, Int.MAX_VALUE - 1) }

    /**
     * Only logs a warning; it checks nothing and returns nothing.
     */
    fun notifyThatMethodExecutionWasCanceled(method: String) {
        Logger.warning("The $method method was canceled: its arguments are not valid")
    }
}
