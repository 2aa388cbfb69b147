/*
 * Tests the plugin's setup on projects built by AndroidProject. The cases are: what an Android app
 * gets and a plain project lacks, separate setup for two app modules under one root, the property
 * that picks the ASM path, refusal of YAML settings that are not a map, and a configuration
 * failure that surfaces as SwazzlerException. With embrace.testCheckpoints set, setup writes
 * progress lines to build/embrace-test-checkpoints.txt, and the first and last tests read that
 * file.
 */
package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.config.ConfigStore
import io.embrace.android.gradle.swazzler.config.ConfigStoreException
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SwazzlerPluginTest {
    @Test
    fun `applied to an Android app it configures the project, a plain project gets nothing`() {
        val project = AndroidProject.create(mapOf("embrace.testCheckpoints" to "true"))
        assertNotNull(project.extensions.findByType(SwazzlerExtension::class.java))
        assertNotNull(project.extensions.findByType(EmbraceExtension::class.java))
        assertNotNull(DependenciesFactory.context.swazzlerConfiguration)
        // A successful setup leaves exactly the two lines started and finished.
        assertEquals(listOf("started", "finished"), project.file("build/embrace-test-checkpoints.txt").readLines())

        // android = false skips com.android.application, and the test expects neither plugin
        // extension on such a project.
        val plain = AndroidProject.create(android = false)
        assertNull(plain.extensions.findByName("swazzler"))
        assertNull(plain.extensions.findByName("embrace"))
    }

    @Test
    fun `each app module of a build keeps its own context`() {
        val root = ProjectBuilder.builder().build()
        // The second module is applied and evaluated before the first is evaluated.
        val first = AndroidProject.create(parent = root) {
            AndroidProject.addNativeBuild(it)
            AndroidProject.create(parent = root)
        }
        // Only a project with a native build gets an upload task, and only the first module has
        // one, so the task shows that the first module's setup kept its own settings after the
        // second module was evaluated.
        assertNotNull(first.tasks.findByName("ndkUploadTaskDebug"))
    }

    @Test
    fun `the ASM path is chosen by the property on this AGP`() {
        val project = ProjectBuilder.builder().build()
        // A bare ProjectBuilder project has no such property, so on the AGP used by the tests the
        // Transform path is the default.
        assertFalse(AsmCompatibilityHelper.shouldUseASM(project))
        project.extensions.extraProperties.set("embrace.useAsmTransformApi", "true")
        assertTrue(AsmCompatibilityHelper.shouldUseASM(project))
    }

    @Test
    fun `settings that are not a map of settings are refused`() {
        // A top-level list, a bare scalar and a YAML syntax error must each raise
        // ConfigStoreException.
        listOf("- a\n- b", "just text", "key: [unclosed").forEach {
            assertThrows(ConfigStoreException::class.java) { ConfigStore().load(YamlConfigStoreSource(it)) }
        }
    }

    @Test
    fun `a failure while configuring ends in a SwazzlerException`() {
        val project = ProjectBuilder.builder().build()
        project.extensions.extraProperties.set("embrace.testCheckpoints", "true")
        project.pluginManager.apply("com.android.application")
        // Taking the extension name swazzler beforehand makes the plugin's own registration of
        // that name fail during apply.
        project.extensions.add("swazzler", "taken")
        val error = assertThrows(Exception::class.java) { project.pluginManager.apply("io.embrace.swazzler") }
        // Gradle wraps failures in plugin apply in its own exception, so the whole cause chain is
        // searched.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it is SwazzlerException })
        // Index 1 is the line after started, which records the exception where finished would be.
        assertTrue(project.file("build/embrace-test-checkpoints.txt").readLines()[1].startsWith("exception"))
    }
}
