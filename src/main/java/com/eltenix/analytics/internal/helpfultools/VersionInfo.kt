/*
 * Wraps a version string, printed as `Version(version=...)`.
 */
package com.eltenix.analytics.internal.helpfultools

internal data class VersionInfo(val version: String) {
    override fun toString(): String = "Version(version=$version)"
}
