package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * What a build is made of, sent once a build is configured.
 */
data class BuildStaticData(
    val requestId: String,
    val variants: List<VariantStaticData>,
    val swazzlerVersion: String,
    val gradleVersion: String,
    val agpVersion: String,
    val isGradleBuildCacheEnabled: Boolean,
    val isAgpBuildCacheEnabled: Boolean,
    val isConfigurationCacheEnabled: Boolean,
    val userGradleCommand: String,
    val isGradleParallelExecutionEnabled: Boolean,
    val jvmArgs: String,
    val os: String,
    val jreVersion: String,
    val jdkVersion: String,
    val environment: String,
)
