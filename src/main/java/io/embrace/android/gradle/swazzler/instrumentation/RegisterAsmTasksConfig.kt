/*
 * Copies the build's swazzle rules and the variant name into the parameters that
 * SwazzleAsmClassVisitorFactory reads.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.variant.Variant

/**
 * Fills the parameters of a variant's ASM transform.
 */
internal class RegisterAsmTasksConfig(
    private val buildConfig: SwazzleBuildConfig,
    private val variant: Variant,
) : (SwazzleParams) -> Unit {
    override fun invoke(params: SwazzleParams) {
        params.rules.set(buildConfig.rules)
        params.variantName.set(variant.name)
    }
}
