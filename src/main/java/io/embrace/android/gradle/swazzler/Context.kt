package io.embrace.android.gradle.swazzler

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.ConfigStore
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import java.util.UUID
import org.gradle.api.Project

/**
 * What the plugin knows of the project it configures: its settings, extensions and per-variant
 * build info.
 */
class Context(
    val configStore: ConfigStore,
    val project: Project,
    val disableSwazzlingRules: Boolean,
    val swazzlerExtension: SwazzlerExtension,
    val embraceVariantsConfig: EmbraceExtension,
) {
    /**
     * Null until the project has been evaluated.
     */
    var swazzlerConfiguration: SwazzlerConfiguration? = null

    val swazzleManifest = SwazzleManifest(configStore.get("version"))

    private val buildInfo = mutableMapOf<String, BuildInfo>()

    /**
     * The build id is made on the first call for a variant and kept for the later ones.
     */
    fun getBuildInfo(variant: ApplicationVariant): BuildInfo =
        buildInfo.getOrPut(variant.name) { BuildInfo(UUID.randomUUID().toString()) }
}
