/*
 * Puts a new identifiers listener, possibly null, on the shared holder, then asks the holder's
 * notifier, if any, to notify it.
 */
package com.eltenix.analytics.internal.modues.observers

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

class EltenixIdListenerUpdate(private val holder: IdentifiersHolder, private val listener: DTDIdentifiersListener?) : () -> Unit {
    override fun invoke() {
        holder.apply {
            this.listener = this@EltenixIdListenerUpdate.listener
            notifier?.notifyListener()
        }
    }
}
