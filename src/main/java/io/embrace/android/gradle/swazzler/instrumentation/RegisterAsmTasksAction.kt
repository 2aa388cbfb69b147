/*
 * Runs for each variant to turn on ASM instrumentation. It sets frame computation for instrumented
 * methods, registers the class-visitor factory with the build config and variant, then adds a
 * build-finished listener. If reflective registration fails, the exception goes to SentryManager
 * and the listener is skipped.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager

import org.gradle.api.Action
import org.gradle.api.Project

internal class RegisterAsmTasksAction<T>(
    private val project: Project,
    private val scope: InstrumentationScope,
    private val config: Lazy<T>,
    private val context: Context,
) : Action<Variant> {
    override fun execute(variant: Variant) {
        project.logger.info("Registered ASM task for ${variant.name} with scope=$scope")

        AsmCompatibilityHelper.setAsmFramesComputationMode(
            variant,
            FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS,
        )

        try {
            // config.value resolves the lazy config here, once per variant; the cast throws
            // ClassCastException if the value is not a SwazzleBuildConfig.
            AsmCompatibilityHelper.transformClassesWith(
                variant,
                scope,
                project,
                RegisterAsmTasksConfig(
                    buildConfig = config.value as SwazzleBuildConfig,
                    variant = variant,
                ),
            )
        } catch (e: TransformClassesWithReflectionException) {
            SentryManager.getInstance(context).sendException(e)
            // Returning early skips the buildFinished registration below for this variant.
            return
        }

        project.gradle.buildFinished(RegisterAsmTasksBuildFinished)
    }
}
