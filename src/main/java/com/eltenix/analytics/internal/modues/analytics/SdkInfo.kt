/*
 * Holds the SDK version as a mutable field, exposed to Java as a static field.
 */
package com.eltenix.analytics.internal.modues.analytics

internal object SdkInfo {
    @JvmField
    var version: String = "2.3.6"
}
