/*
 * Tests the per-variant ndkUploadTask. It is registered only for projects with Unity symbols or a
 * native build path, and Unity symbols take priority over a cmake path. It runs before
 * mergeDebugResources and uploads each library from the variant's native build output, with appId,
 * apiToken and build id as query parameters. A failed response fails the task with the server's
 * body in its message, and a variant with no embrace entry sends nothing. Task actions are run
 * directly instead of through Gradle's executor.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.AndroidProject
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask.NdkType
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NdkUploadTaskTest {
    /**
     * Returns null when no upload task was registered.
     */
    private fun uploadTask(project: Project) = project.tasks.findByName("ndkUploadTaskDebug") as NdkUploadTask<*, *>?

    private fun run(task: Task) = task.actions.forEach { it.execute(task) }

    @Test
    fun `the task uploads each library of the variant's native build`() {
        val project = AndroidProject.create { project ->
            project.extensions.getByType(EmbraceExtension::class.java).variants.create("debug") {
                it.appId = "abcde"
                it.apiToken = "token"
            }
            AndroidProject.addNativeBuild(project)
        }
        val task = uploadTask(project)!!
        assertEquals(NdkType.NATIVE, task.ndkType)
        // The dependency is held as a TaskProvider, so it is matched by name.
        assertTrue(project.tasks.getByName("mergeDebugResources").dependsOn.any { (it as? TaskProvider<*>)?.name == task.name })

        // Drains requests recorded so far on the shared server.
        AndroidProject.requests()
        AndroidProject.writeNativeLibrary(project, "Debug", "arm64-v8a", "libone.so")
        AndroidProject.writeNativeLibrary(project, "Debug", "x86", "libtwo.so")
        // An upload may take longer than the quick client's 3 s cap.
        AndroidProject.server.enqueue(MockResponse().setHeadersDelay(4, TimeUnit.SECONDS))
        // Two libraries under two ABIs give two uploads, and the first answer is delayed 4 s.
        run(task)
        val buildId = DependenciesFactory.context.getBuildInfo(task.variant).buildId
        // Uploads may arrive in any order, so they are sorted by arch before comparing.
        val uploads = AndroidProject.requests().map { it.requestUrl!! }.sortedBy { it.queryParameter("arch") }
        assertEquals(listOf("arm64-v8a", "x86"), uploads.map { it.queryParameter("arch") })
        assertEquals(listOf("libone.so", "libtwo.so"), uploads.map { it.queryParameter("fileName") })
        uploads.forEach {
            assertEquals(NdkUploadTask.NDK_UPLOAD_PATH, it.encodedPath)
            assertEquals("abcde", it.queryParameter("appId"))
            assertEquals("token", it.queryParameter("apiToken"))
            assertEquals(buildId, it.queryParameter("buildId"))
        }

        AndroidProject.server.enqueue(MockResponse().setResponseCode(401).setBody("bad token"))
        // The 401 body is expected in the task's failure message.
        assertTrue(assertThrows(Exception::class.java) { run(task) }.message!!.contains("bad token"))
        // Drops the failed request so the release check starts from an empty list.
        AndroidProject.requests()

        // The release variant has no embrace entry: nothing is sent.
        AndroidProject.writeNativeLibrary(project, "Release", "x86", "libone.so")
        run(project.tasks.getByName("ndkUploadTaskRelease"))
        assertEquals(emptyList<Any>(), AndroidProject.requests())
    }

    @Test
    fun `the task is registered for Unity symbols, then a cmake path, then an ndkBuild path`() {
        // With no native build and no Unity symbols, no upload task is registered.
        assertNull(uploadTask(AndroidProject.create()))

        // This project has both Unity symbols and a cmake path, and Unity wins.
        val unity = AndroidProject.create { project ->
            project.file("unityLibrary/symbols/arm64-v8a").mkdirs()
            AndroidProject.addNativeBuild(project)
        }
        assertEquals(NdkType.UNITY, uploadTask(unity)!!.ndkType)

        val cmake = AndroidProject.create { AndroidProject.addNativeBuild(it) }
        assertEquals(NdkType.NATIVE, uploadTask(cmake)!!.ndkType)

        val ndkBuild = AndroidProject.create { project ->
            project.file("src/main/jni/Android.mk").apply { parentFile.mkdirs() }.writeText("include \$(BUILD_SHARED_LIBRARY)\n")
            project.extensions.getByType(AppExtension::class.java).externalNativeBuild.ndkBuild.path("src/main/jni/Android.mk")
        }
        // An ndkBuild path also gets the task wired before mergeDebugResources.
        assertTrue(ndkBuild.tasks.getByName("mergeDebugResources").dependsOn.any { (it as? TaskProvider<*>)?.name == "ndkUploadTaskDebug" })
    }
}
