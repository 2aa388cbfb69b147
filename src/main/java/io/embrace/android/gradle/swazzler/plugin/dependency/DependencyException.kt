/*
 * Thrown by DependencyManager when the settings lack the SDK artifact.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

class DependencyException(message: String) : Exception(message)
