/*
 * Listens to dependency resolution and does its work only on the first beforeResolve call it
 * receives. The SDK's coordinates come from the settings plus SwazzleManifest's version.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.artifacts.DependencyResolutionListener
import org.gradle.api.artifacts.ResolvableDependencies

/**
 * Adds the Embrace SDK, at the plugin's own version, to the app's implementation dependencies
 * before they are first resolved.
 */
class DependencyManager @Throws(DependencyException::class) constructor(
    private val context: Context,
) : DependencyResolutionListener {
    private val logger = Logger.newLogger(DependencyManager::class.java)

    /**
     * Read during construction, so a missing value fails the constructor rather than a later
     * resolution.
     */
    private val sdkArtifact = context.configStore.get("sdkArtifact")
        ?: throw DependencyException("No sdkArtifact in the default settings.")

    private var added = false

    override fun beforeResolve(dependencies: ResolvableDependencies) {
        // The flag stops the SDK from being added again when further configurations resolve. It is
        // set before the add, so a failed add is not retried.
        if (added) {
            return
        }
        added = true
        // E.g. sdkArtifact "group:name" with version 1.2.3 gives "group:name:1.2.3".
        val notation = "$sdkArtifact:${context.swazzleManifest.version}"
        val project = context.project
        // getByName throws if the project has no implementation configuration.
        project.configurations.getByName("implementation").dependencies.add(project.dependencies.create(notation))
        logger.info("Added $notation to the implementation dependencies of project=${project.name}.")
    }

    override fun afterResolve(dependencies: ResolvableDependencies) = Unit
}
