/*
 * Lists the kinds of currency payment the example reports.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

internal enum class PaymentType { REAL, SUBSCRIPTION }
