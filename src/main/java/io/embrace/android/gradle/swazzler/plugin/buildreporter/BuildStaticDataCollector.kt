/*
 * Gathers a one-off snapshot of the build setup for the build reporter. collect returns null when
 * build-data collection is turned off for the project. Otherwise it fills a BuildStaticData from
 * Gradle's settings, the Android variants, the plugin context and JVM system properties. The
 * private getters each read one source and fall back to an empty string or a fixed label when a
 * value is missing. Only the variant list depends on state held elsewhere: the Context's variant
 * config and build info.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.plugin.getJvmArgs
import io.embrace.android.gradle.swazzler.util.AgpVersion
import java.util.UUID
import org.gradle.api.Project

internal class BuildStaticDataCollector(
    private val project: Project,
    private val context: Context,
    private val androidAppExtension: AppExtension
) {

    /**
     * Each call draws a fresh random request ID, so separate reports get separate IDs.
     */
    fun collect(): BuildStaticData? {
        if (isCollectBuildDataDisabled(project)) {
            return null
        }

        return BuildStaticData(
            requestId = getMetadataRequestId(),
            variants = buildVariantStaticMetadata(),
            swazzlerVersion = getSwazzlerVersion(),
            gradleVersion = getGradleVersion(),
            agpVersion = getAgpVersion(),
            isGradleBuildCacheEnabled = isBuildCacheEnabled(project),
            isAgpBuildCacheEnabled = isAgpBuildCacheEnabled(project),
            isConfigurationCacheEnabled = isConfigurationCacheEnabled(project),
            userGradleCommand = getUserGradleCommand(),
            isGradleParallelExecutionEnabled = isParallelExecutionEnabled(project),
            jvmArgs = getJvmArgs(project),
            os = getOperatingSystem(),
            jreVersion = getJreVersion(),
            jdkVersion = getJdkVersion(),
            environment = getBuildEnvironment()
        )
    }

    private fun buildVariantStaticMetadata(): List<VariantStaticData> {
        val variantStaticData = mutableListOf<VariantStaticData>()

        // configureEach runs the action at once for variants already present and again for any
        // added later, so the returned list holds the variants known now and may gain entries
        // afterwards. appId is null when the variant config has no entry for the variant.
        androidAppExtension.applicationVariants.configureEach {
            val name = it.name
            val appId = context.embraceVariantsConfig.getConfigurationByVariant(it)?.appId
            val buildId = context.getBuildInfo(it).buildId
            val versionName = it.versionName

            variantStaticData.add(VariantStaticData(name, appId, buildId, versionName))
        }

        return variantStaticData
    }

    private fun getMetadataRequestId(): String = UUID.randomUUID().toString()

    private fun getSwazzlerVersion(): String = context.swazzleManifest.version

    private fun getGradleVersion(): String = project.gradle.gradleVersion

    private fun getAgpVersion(): String = AgpVersion.CURRENT.version.toString()

    /**
     * Task names are joined by spaces, e.g. running "clean assembleRelease" gives "clean
     * assembleRelease"; the result is empty when Gradle starts with no task names.
     */
    private fun getUserGradleCommand(): String = project.gradle.startParameter.taskNames.joinToString(" ")

    private fun getOperatingSystem(): String {
        val name = System.getProperty("os.name") ?: ""
        val version = System.getProperty("os.version") ?: ""
        val arch = System.getProperty("os.arch") ?: ""

        // Missing properties leave blanks, e.g. only os.name "Linux" set gives "Linux" followed by
        // two spaces.
        return "$name $version $arch"
    }

    private fun getJreVersion(): String = System.getProperty("java.runtime.version") ?: ""

    private fun getJdkVersion(): String = System.getProperty("java.version") ?: ""

    private fun getBuildEnvironment(): String {
        // The checks run in this order, so an IDE-driven build is labelled by the IDE even when
        // the login-shell variable or the Unity markers are also present.
        return when {
            isEnvironmentIdea() -> getIdeaPlatform()
            isEnvironmentConsole() -> "Console"
            isEnvironmentUnity() -> "Unity"
            else -> "Unknown"
        }
    }

    private fun isEnvironmentIdea(): Boolean = System.getProperty("idea.active")?.isNotBlank() == true

    /**
     * Falls back to "Idea" when the IDE is active but does not set its paths selector.
     */
    private fun getIdeaPlatform(): String = System.getProperty("idea.paths.selector") ?: "Idea"

    private fun isEnvironmentConsole(): Boolean = System.getenv("LOGIN_SHELL")?.isNotBlank() == true

    private fun isEnvironmentUnity(): Boolean {
        val userDir = System.getProperty("user.dir")
        val bundleId = System.getenv("__CFBundleIdentifier")

        // Either marker is enough: a working directory ending in the Unity export path, or the
        // hub's bundle identifier in the environment.
        return when {
            userDir != null && userDir.endsWith("Temp/gradleOut/launcher") -> true
            bundleId != null && bundleId == "com.unity3d.unityhub" -> true
            else -> false
        }
    }
}
