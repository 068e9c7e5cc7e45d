/*
 * Sends every log line to Android's log under one tag, at four levels.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log

internal object Logger {
    private const val TAG = "Eltenix"

    /**
     * The throwable, which may be null, is passed to Log along with the message.
     */
    fun debug(message: String, throwable: Throwable? = null) { Log.d(TAG, message, throwable) }
    fun info(message: String, throwable: Throwable? = null) { Log.i(TAG, message, throwable) }
    fun warning(message: String, throwable: Throwable? = null) { Log.w(TAG, message, throwable) }
    fun error(message: String, throwable: Throwable? = null) { Log.e(TAG, message, throwable) }
}
