package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import kotlin.system.exitProcess

/**
 * The start: builds a small Android app project on ProjectBuilder with this plugin applied by its
 * id, MockWebServer standing in for the API server, resolves its dependencies and runs its NDK
 * upload task.
 */
fun main() {
    // Gradle's own threads would keep the JVM alive after a failure too.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace(); exitProcess(1) }
    val project = AndroidProject.create(mapOf("embrace.logLevel" to "info")) { project ->
        project.extensions.getByType(SwazzlerExtension::class.java).rule("okhttp3.OkHttpClient", "newCall", "com.example.OkHttpHooks")
        project.extensions.getByType(EmbraceExtension::class.java).variants.create("debug") {
            it.appId = "abcde"
            it.apiToken = "0123456789abcdef"
        }
        AndroidProject.addNativeBuild(project)
    }
    println("API server (MockWebServer): ${AndroidProject.server.url("/")}")
    val swazzler = project.extensions.getByType(SwazzlerExtension::class.java)
    println("Extension swazzler: disableDependencyInjection=${swazzler.disableDependencyInjection}, rules=${swazzler.rules}")
    project.extensions.getByType(EmbraceExtension::class.java).variants.forEach {
        println("Extension embrace: variant ${it.name}, appId=${it.appId}, apiToken=${it.apiToken}")
    }
    println("Tasks registered for the plugin: " +
        project.tasks.names.filter { it.startsWith("ndkUploadTask") || it.contains("Swazzler") })
    project.configurations.getByName("debugRuntimeClasspath").resolvedConfiguration.lenientConfiguration
    println("implementation dependencies after resolving: " +
        project.configurations.getByName("implementation").dependencies.map { "${it.group}:${it.name}:${it.version}" })
    AndroidProject.writeNativeLibrary(project, "Debug", "arm64-v8a", "libnative.so")
    val upload = project.tasks.getByName("ndkUploadTaskDebug")
    upload.actions.forEach { it.execute(upload) }
    AndroidProject.requests().forEach { println("Server received: ${it.method} ${it.path}\n  ${it.body.readUtf8()}") }
    AndroidProject.server.shutdown()
    // Gradle's own threads would keep the JVM alive.
    exitProcess(0)
}
