package io.embrace.android.gradle.swazzler

import com.android.build.gradle.AppExtension
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Makes a small Android app project on ProjectBuilder, standing in for a Gradle build. One
 * MockWebServer stands in for the API server for the whole JVM, as the plugin keeps the first
 * base URL it reads.
 */
object AndroidProject {
    val server: MockWebServer by lazy {
        MockWebServer().apply {
            // Answers 200 to every request that no test has queued an answer for.
            dispatcher = QueueDispatcher().apply { setFailFast(MockResponse()) }
            start()
        }
    }

    /**
     * The requests the server received since the last call.
     */
    fun requests(): List<RecordedRequest> = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

    fun create(
        properties: Map<String, Any> = emptyMap(),
        android: Boolean = true,
        parent: Project? = null,
        beforeEvaluate: (Project) -> Unit = {},
    ): Project {
        val dir = Files.createTempDirectory("app").toFile()
        File(dir, "src/main").mkdirs()
        File(dir, "src/main/AndroidManifest.xml").writeText("<manifest package=\"com.example.app\"/>")
        val sdk = Files.createTempDirectory("sdk").toFile()
        File(sdk, "ndk/21.4.7075529").mkdirs()
        File(sdk, "ndk/21.4.7075529/source.properties").writeText("Pkg.Revision = 21.4.7075529\n")
        File(parent?.projectDir ?: dir, "local.properties").writeText("sdk.dir=${sdk.absolutePath.replace("\\", "/")}\n")
        val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).withParent(parent).build()
        project.extensions.extraProperties.set("embrace.baseUrl", server.url("/").toString())
        properties.forEach { (key, value) -> project.extensions.extraProperties.set(key, value) }
        project.pluginManager.apply("io.embrace.swazzler")
        if (android) {
            project.pluginManager.apply("com.android.application")
            project.extensions.getByType(AppExtension::class.java).compileSdkVersion(30)
        }
        beforeEvaluate(project)
        (project as ProjectInternal).evaluate()
        return project
    }

    /**
     * Sets a cmake path and registers a plain externalNativeBuild<Variant> task for each build type,
     * standing in for AGP's, which needs an NDK toolchain.
     */
    fun addNativeBuild(project: Project) {
        project.file("src/main/cpp/CMakeLists.txt").apply { parentFile.mkdirs() }.writeText("add_library(native SHARED)\n")
        project.extensions.getByType(AppExtension::class.java).externalNativeBuild.cmake.path("src/main/cpp/CMakeLists.txt")
        listOf("Debug", "Release").forEach { project.tasks.register("externalNativeBuild$it") }
    }

    /**
     * Writes a library where the native build leaves the variant's unstripped ones.
     */
    fun writeNativeLibrary(project: Project, variant: String, abi: String, name: String): File =
        project.file("build/intermediates/cxx/$variant/4k3x2z1a/obj/$abi/$name").apply {
            parentFile.mkdirs()
            writeText("ELF $abi $name")
        }
}
