/*
 * Calls startActivity on the sink if one is set; otherwise it does nothing.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class StartActivityCallback(
    private val facade: AnalyticsFacade
) : () -> Unit {
    override fun invoke() {
        facade.delegate?.startActivity()
    }
}
