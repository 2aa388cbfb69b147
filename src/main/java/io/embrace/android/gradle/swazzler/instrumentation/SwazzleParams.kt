/*
 * Parameters of the ASM transform. Both are Gradle inputs, so a change to the rules or to the
 * variant name invalidates earlier output.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationParameters
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

interface SwazzleParams : InstrumentationParameters {
    @get:Input
    val rules: ListProperty<SwazzleRule>

    @get:Input
    val variantName: Property<String>
}
