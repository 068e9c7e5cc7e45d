/*
 * Declares the operations that the action classes in this package call on the facade's delegate.
 * The send methods take data the validator has already produced, such as payment, ad impression
 * and social post data, rather than raw arguments. Queries hand back their result through a
 * callback, with one exception.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.domain.events.EventData
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentType
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData

import org.json.JSONObject

internal interface AnalyticsSink {
    /**
     * This is the only query here that returns its value directly. Every other getter delivers its
     * result through a callback parameter.
     */
    fun getTutorialStep(): Int

    fun sendTutorialStep(step: Int)

    fun sendLevelEvent(level: Int, event: EventData)

    fun sendEvent(event: EventData)

    /**
     * One method serves both payment kinds. CurrencyPaymentAction passes validated data for
     * real-currency and subscription payments alike, and the type tells them apart.
     */
    fun sendCurrencyPayment(data: PaymentData, paymentType: PaymentType)

    fun sendSocialNetworkPost(data: SocialNetworkPostData)

    fun sendAdImpression(data: ValidateAdImpressionData)

    /**
     * The device ID arrives through the callback, not as a return value. GetDeviceIdAction passes
     * its caller's callback straight through here.
     */
    fun requestDeviceId(callback: (String) -> Unit)

    fun sendSocialNetworkConnect(network: String)

    /**
     * The amount is a Long, while CurrencyAccrualAction holds an Int and widens it before calling
     * this method.
     */
    fun sendCurrencyAccrual(
        currencyName: String,
        amount: Long,
        source: String,
        accrualType: DTDAccrualType
    )

    fun sendFinishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    )

    fun sendStartProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    )

    /**
     * Takes both the previous and the new user ID. This differs from setUserId, which takes only
     * the new one.
     */
    fun replaceUserId(prevUserId: String, userId: String)

    fun sendSourcedEvent(name: String, source: String, amount: Long, event: EventData)

    fun sendCustomEvent(eventName: String, params: Map<String, Any?>)

    fun sendSubscriptionHistory(receipts: List<JSONObject>)

    fun setReferralProperties(properties: Map<DTDReferralProperty, String>)

    fun setTrackingEnabled(enabled: Boolean)

    fun setCurrentLevel(currentLevel: Int)

    fun getCurrentLevel(callback: (Int) -> Unit)

    fun setUserId(userId: String)

    fun getSdkVersion(callback: (String) -> Unit)

    fun getObfuscatedAccountId(callback: (String) -> Unit)

    fun getTrackingEnabled(callback: (Boolean) -> Unit)

    fun getUserId(callback: (String) -> Unit)

    fun isRestoreTransactionHistoryRequired(callback: (Boolean) -> Unit)

    fun sendBufferedEvents()

    fun startActivity()

    fun stopActivity()
}
