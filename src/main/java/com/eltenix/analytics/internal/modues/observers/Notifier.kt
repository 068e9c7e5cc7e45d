package com.eltenix.analytics.internal.modues.observers

/** Tells the holder's listener the eltenix id known now. */
class Notifier(private val holder: IdentifiersHolder, private val eltenixId: () -> Long?) {
    /**
     * The id is read at each call, so the listener gets the current value, possibly null.
     */
    fun notifyListener() = EltenixIdCallback(holder)(eltenixId())
}
