package io.embrace.android.gradle.swazzler.instrumentation

import java.io.Serializable

/**
 * Calls of [owner].[method] (dotted class names) are sent to the static [method] of [hook].
 */
data class SwazzleRule(val owner: String, val method: String, val hook: String) : Serializable
