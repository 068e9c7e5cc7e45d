/*
 * Starts activity on the sink when one is set; with no sink, nothing happens and nothing is
 * logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class StartActivityRequest(
    private val facade: AnalyticsFacade
) : () -> Unit {
    override fun invoke() {
        facade.delegate?.startActivity()
    }
}
