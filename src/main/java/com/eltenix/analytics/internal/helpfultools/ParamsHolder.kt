/*
 * Keeps a replaceable map of named parameters that starts out empty.
 */
package com.eltenix.analytics.internal.helpfultools

internal class ParamsHolder {
    var params: Map<String, Any> = mapOf()
}
