package com.eltenix.analytics.internal.modues.analytics

internal class GetObfuscatedAccountIdAction(
    private val holder: AnalyticsFacade,
    private val callback: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            // Without a delegate the callback still runs with an empty string, then it logs.
            callback.invoke("")
            holder.logNotInitialized("getObfuscatedAccountId")
            return
        }
        delegate.getObfuscatedAccountId(callback)
    }
}
