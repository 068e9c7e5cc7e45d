/*
 * Queues a real-currency or subscription payment report. Both kinds follow the same path: check
 * for a delegate, validate, check exclusion, then send. The payment type picks the log name, the
 * label passed to the validator and the exclusion key. The type itself is forwarded with the
 * validated data, so one sink method serves both kinds.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrencyPaymentAction(
    private val holder: AnalyticsFacade,
    private val paymentType: PaymentType,
    private val productId: String,
    private val price: Double,
    private val currency: String,
    private val transactionId: String
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            // Without a delegate, the logged name still shows which payment kind was attempted,
            // for example "subscriptionPayment" for SUBSCRIPTION.
            when (paymentType) {
                PaymentType.REAL -> holder.logNotInitialized("realCurrencyPayment")
                PaymentType.SUBSCRIPTION -> holder.logNotInitialized("subscriptionPayment")
            }
            return
        }

        // The two branches differ only in the validator label ("RealCurrencyPayment" or
        // "SubscriptionPayment") and the exclusion key ("rp" or "sbs"). A change to one branch
        // usually belongs in both.
        when (paymentType) {
            PaymentType.REAL -> {
                val validate = ValidatorRules.validateCurrencyPayment(
                    "RealCurrencyPayment",
                    productId,
                    price,
                    currency,
                    transactionId
                )
                if (validate != null && !Validator.isExcluded("rp", null)) {
                    delegate.sendCurrencyPayment(validate, paymentType)
                }
            }

            PaymentType.SUBSCRIPTION -> {
                val validate = ValidatorRules.validateCurrencyPayment(
                    "SubscriptionPayment",
                    productId,
                    price,
                    currency,
                    transactionId
                )
                if (validate != null && !Validator.isExcluded("sbs", null)) {
                    delegate.sendCurrencyPayment(validate, paymentType)
                }
            }
        }
    }
}
