/*
 * Runs as one task action. It reads the variant's appId and apiToken from the embrace block, picks
 * a symbols folder by ndkType, collects every .so file beneath it and posts each file's bytes.
 * Each post carries the credentials, the build id, the ABI folder name and the file name as query
 * parameters. The build id comes from Context.getBuildInfo, so all files of a variant in one build
 * share it. Missing credentials or an UNDEFINED type end the task with a log line and no upload. A
 * failed post throws and stops the remaining files.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import java.io.File
import org.apache.commons.lang3.StringUtils
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * Uploads the variant's unstripped native libraries, one request a file, so that native crashes
 * can be symbolicated.
 */
abstract class NdkUploadTask<Variant : ApplicationVariant, AndroidExtension : AppExtension> : GradleTask() {
    enum class NdkType { UNITY, NATIVE, UNDEFINED }

    /**
     * As a Gradle input, a change here reruns the task. It stays UNDEFINED, and nothing is
     * uploaded, unless something sets it.
     */
    @get:Input
    var ndkType: NdkType = NdkType.UNDEFINED

    private val logger = Logger.newLogger(NdkUploadTask::class.java)

    @TaskAction
    fun upload() {
        val config = context.embraceVariantsConfig.getConfigurationByVariant(variant)
        val appId = config?.appId
        val apiToken = config?.apiToken
        // Both values are needed; a variant without an entry yields null for each.
        if (appId == null || apiToken == null) {
            logger.warn("No appId and apiToken in the embrace block for variant=${variant.name}. NDK symbols will not be uploaded.")
            return
        }
        val folder = when (ndkType) {
            NdkType.UNITY -> getUnitySymbolsDir(context)
            // E.g. variant debug gives build/intermediates/cxx/Debug under the project's build
            // directory.
            NdkType.NATIVE -> File(project.buildDir, "intermediates/cxx/" + StringUtils.capitalize(variant.name))
            NdkType.UNDEFINED -> {
                logger.info("No native build for variant=${variant.name}. Nothing to upload.")
                return
            }
        }
        // Each library lies in a folder named after its ABI, e.g. obj/arm64-v8a/libfoo.so.
        val libraries = folder.walkTopDown().filter { it.isFile && it.name.endsWith(".so") }.toList()
        // A folder that is missing or holds no libraries gives a count of 0 and no posts.
        logger.info("Uploading ${libraries.size} NDK symbol files for variant=${variant.name}.")
        libraries.forEach { file ->
            val params = mapOf(
                "appId" to appId,
                "apiToken" to apiToken,
                "buildId" to context.getBuildInfo(variant).buildId,
                "arch" to file.parentFile.name,
                "fileName" to file.name,
            )
            // Each library is read into memory in full before its post.
            DependenciesFactory.networkService.post(NDK_UPLOAD_PATH, params, file.readBytes(), "application/octet-stream")
        }
    }

    companion object {
        const val NDK_UPLOAD_PATH = "/v1/ndk/symbols"

        /**
         * Resolved from the root project's folder, so the path is the same whichever project runs
         * the task.
         */
        private fun getUnitySymbolsDir(context: Context) = File(context.project.rootDir, "unityLibrary/symbols")

        /**
         * A Unity export keeps its native symbols in unityLibrary/symbols, one folder an ABI.
         */
        @Suppress("UNUSED_PARAMETER")
        fun isUnitySymbolsFilePresent(context: Context, variant: ApplicationVariant): Boolean =
            getUnitySymbolsDir(context).isDirectory
    }
}
