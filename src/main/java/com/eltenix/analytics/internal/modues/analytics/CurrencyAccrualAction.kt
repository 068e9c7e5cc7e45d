/*
 * Queues a currency-accrual report. When run with a delegate present, it validates the name,
 * amount and source, and sends them unless the "ca" check excludes this source. Without a delegate
 * it only logs.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrencyAccrualAction(
    private val holder: AnalyticsFacade,
    private val currencyName: String,
    private val amount: Int,
    private val source: String,
    private val accrualType: DTDAccrualType
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            holder.logNotInitialized("currencyAccrual")
            return
        }
        val data = ValidatorRules.validateCurrencyAccrual(currencyName, amount.toLong(), source)
        if (data != null && !Validator.isExcluded("ca", source)) {
            // Currency name and source come from the validator's result. The amount is taken from
            // the original field, widened from Int to Long.
            delegate.sendCurrencyAccrual(data.currencyName, amount.toLong(), data.source, accrualType)
        }
    }
}
