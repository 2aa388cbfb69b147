/*
 * Registers the build-wide BuildReporter service under a single name, or reuses it if it already
 * exists. It then subscribes the service to task completion events and hands it this factory's
 * sender before returning it.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Context
import org.gradle.api.Project
import org.gradle.build.event.BuildEventsListenerRegistry

class BuildReporterFactory(
    private val registry: BuildEventsListenerRegistry,
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val sender: BuildDataSender,
) {
    /**
     * One reporter a build, registered to hear of every task that finishes.
     */
    fun buildReporter(project: Project): BuildReporter {
        val provider = project.gradle.sharedServices.registerIfAbsent("embraceBuildReporter", BuildReporter::class.java) {}
        registry.onTaskCompletion(provider)
        // Every call sets the sender on the same shared instance, so the latest call's sender is
        // the one used.
        return provider.get().also { it.sender = sender }
    }
}
