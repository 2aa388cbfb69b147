/*
 * Copies the swazzler block's injection switch and rules into a fixed value, which the
 * instrumentation then reads through SwazzleBuildConfig.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.instrumentation.SwazzleBuildConfig
import io.embrace.android.gradle.swazzler.instrumentation.SwazzleRule
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project

/**
 * A snapshot of the `swazzler {}` block, taken once the project has been evaluated.
 */
class SwazzlerConfiguration(
    val isDependencyInjectionDisabled: Boolean,
    override val rules: List<SwazzleRule>,
) : SwazzleBuildConfig {
    companion object {
        /**
         * The project is ignored. toList copies the rule list, so rules added to the extension
         * after this call don't reach the configuration.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun buildFrom(project: Project, swazzlerExtension: SwazzlerExtension) = SwazzlerConfiguration(
            swazzlerExtension.disableDependencyInjection,
            swazzlerExtension.rules.toList(),
        )
    }
}
