package io.embrace.android.gradle.swazzler.instrumentation

/**
 * What the swazzling of a build needs from its configuration.
 */
interface SwazzleBuildConfig {
    val rules: List<SwazzleRule>
}
