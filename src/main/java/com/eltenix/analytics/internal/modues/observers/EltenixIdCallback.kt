/*
 * Passes a non-null, non-zero id to the holder's current listener, if one is set.
 */
package com.eltenix.analytics.internal.modues.observers

class EltenixIdCallback(private val holder: IdentifiersHolder) : (Long?) -> Unit{
    override fun invoke(eltenixId: Long?) {
        eltenixId?.let {
            if (it != 0L)
                holder.listener?.didReceiveEltenixId(it)
        }
    }
}
