package io.embrace.android.gradle.swazzler.plugin.extension

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project

/**
 * The `embrace {}` block: one entry a variant, e.g. `variants { debug { appId = "abcde"; apiToken = "..." } }`.
 */
open class EmbraceExtension(project: Project) {
    val variants: NamedDomainObjectContainer<VariantConfig> = project.container(VariantConfig::class.java)

    fun variants(action: Action<NamedDomainObjectContainer<VariantConfig>>) = action.execute(variants)

    /**
     * The entry named like the variant, or null.
     */
    fun getConfigurationByVariant(variant: ApplicationVariant): VariantConfig? = variants.findByName(variant.name)
}
