/*
 * Keeps state shared by the identifier observers (listener, notifier, ready flag) and one callback
 * that is run on the main thread.
 */
package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

class IdentifiersHolder {

    private var callback: (() -> Unit)? = null
    var ready: Boolean = false
    var listener: DTDIdentifiersListener? = null
    var notifier: Notifier? = null

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
        // A callback set after ready is true runs at once. Otherwise it waits until notifyCallback
        // is called.
        if (ready) {
            notifyCallback()
        }
    }
    
    fun notifyCallback() {
        // The post runs the callback later on the main thread. Because callback is read when the
        // post runs, the latest one set is the one invoked.
        Handler(Looper.getMainLooper()).post { this.callback?.invoke() }
    }
}
