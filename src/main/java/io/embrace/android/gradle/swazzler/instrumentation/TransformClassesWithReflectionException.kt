/*
 * A checked exception that carries only a message and no cause.
 */
package io.embrace.android.gradle.swazzler.instrumentation

class TransformClassesWithReflectionException(message: String) : Exception(message)
