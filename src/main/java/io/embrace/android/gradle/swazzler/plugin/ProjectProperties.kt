/*
 * Each reader looks a setting up when called. A flag counts as on only when its text is "true",
 * ignoring case, so a missing property or any other text reads as off.
 */
package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

/**
 * Readers for the project properties (-P, gradle.properties) and Gradle/AGP settings the plugin uses.
 */
private fun Project.flag(name: String): Boolean = findProperty(name)?.toString()?.toBoolean() == true

/**
 * embrace.logLevel: debug, info, warn or error; null when unset.
 */
fun getLogLevel(project: Project): LogLevel? =
    project.findProperty("embrace.logLevel")?.toString()?.let { LogLevel.valueOf(it.trim().uppercase()) }

fun isTestCheckpointsEnabled(project: Project): Boolean = project.flag("embrace.testCheckpoints")

fun isCollectBuildDataDisabled(project: Project): Boolean = project.flag("embrace.disableCollectBuildData")

fun Project.getUseAsmTransformApi(): Boolean = flag("embrace.useAsmTransformApi")

/**
 * Either the command line or the org.gradle.caching property turns the cache on.
 */
fun isBuildCacheEnabled(project: Project): Boolean =
    project.gradle.startParameter.isBuildCacheEnabled || project.flag("org.gradle.caching")

fun isAgpBuildCacheEnabled(project: Project): Boolean = project.flag("android.enableBuildCache")

/**
 * Requested on the command line or set through the property; either one counts.
 */
fun isConfigurationCacheEnabled(project: Project): Boolean =
    project.gradle.startParameter.isConfigurationCacheRequested || project.flag("org.gradle.unsafe.configuration-cache")

/**
 * On when Gradle started with parallel execution or the property says true.
 */
fun isParallelExecutionEnabled(project: Project): Boolean =
    project.gradle.startParameter.isParallelProjectExecutionEnabled || project.flag("org.gradle.parallel")

/**
 * An unset value gives an empty string rather than null, so callers always get a String.
 */
fun getJvmArgs(project: Project): String = project.findProperty("org.gradle.jvmargs")?.toString() ?: ""
