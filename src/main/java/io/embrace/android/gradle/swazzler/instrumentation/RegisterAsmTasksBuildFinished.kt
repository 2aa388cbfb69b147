package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.BuildResult
import org.gradle.api.Action

/**
 * Tells, once the build ends, whether the build that swazzled through ASM failed.
 */
object RegisterAsmTasksBuildFinished : Action<BuildResult> {
    private val logger = Logger.newLogger(RegisterAsmTasksBuildFinished::class.java)

    override fun execute(result: BuildResult) {
        val failure = result.failure
        if (failure != null) {
            logger.error("Build with ASM swazzling failed.", failure)
        } else {
            logger.info("Build with ASM swazzling finished.")
        }
    }
}
