/*
 * Tests that resolving dependencies adds the Embrace Android SDK, at the swazzleManifest version,
 * to implementation, and that disableDependencyInjection stops this.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.AndroidProject
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DependencyManagerTest {
    /**
     * Resolves the debug runtime class path leniently, as no repository is reachable, and returns
     * the implementation dependencies.
     */
    private fun resolved(project: Project): List<String> {
        // Resolution triggers the addition, and the lenient view keeps unreachable repositories
        // from failing the test.
        project.configurations.getByName("debugRuntimeClasspath").resolvedConfiguration.lenientConfiguration
        return project.configurations.getByName("implementation").dependencies.map { "${it.group}:${it.name}:${it.version}" }
    }

    @Test
    fun `the SDK is added to implementation before dependencies resolve, unless disabled`() {
        val project = AndroidProject.create()
        val version = DependenciesFactory.context.swazzleManifest.version
        assertEquals(listOf("io.embrace:embrace-android-sdk:$version"), resolved(project))

        val disabled = AndroidProject.create {
            // Set in beforeEvaluate, before the project is evaluated.
            it.extensions.getByType(SwazzlerExtension::class.java).disableDependencyInjection = true
        }
        assertEquals(emptyList<String>(), resolved(disabled))
    }
}
