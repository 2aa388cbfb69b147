/*
 * Acts as a per-variant Gradle action that registers and wires the NDK symbol-upload task. execute
 * first calls ndkIsEnabled, which decides whether native code is present and records its kind
 * (Unity or native build) in the ndkType field; everything after that reads the field. If a task
 * with the variant's name already exists, it stops. Otherwise it registers the task, makes the
 * variant's resource-merge task depend on it, and in a lazy configure block orders it after the
 * native-library task that matches the recorded kind. Any failure is logged, reported and
 * rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask.NdkType
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action

internal class NdkUploadTaskRegistration<Variant : ApplicationVariant, AndroidExtension : AppExtension>(
    val context: Context,
    val androidExtension: AndroidExtension,
    val buildReporter: BuildReporter,
) : Action<Variant> {
    private val logger = Logger.newLogger(NdkUploadTaskRegistration::class.java)

    /**
     * Indicates which NDK type this variant runs.
     */
    private var ndkType: NdkType = NdkType.UNDEFINED

    override fun execute(variant: Variant) {
        if (!ndkIsEnabled(variant)) {
            logger.info("Ndk not detected.")
            return
        }

        val project = context.project
        // Looks up "ndkUploadTask" plus the capitalized variant name, e.g. "ndkUploadTaskRelease",
        // so running again for the same variant does not register a second task.
        if (project.isTaskRegistered("ndkUploadTask", variant)) {
            logger.debug("NDK symbols upload task found for variant %s in the task graph. Skipping task registration.".format(variant.name))
            return
        }

        try {
            val ndkUploadTaskProvider = GradleTask.registerTaskForVariant<NdkUploadTask<Variant, AndroidExtension>>(
                context,
                "ndkUploadTask",
                NdkUploadTask::class.java,
                androidExtension,
                variant,
                buildReporter,
            )

            // For both Unity and native builds, resource merging depends on the upload, so the
            // upload runs first. For UNDEFINED the task stays registered, but nothing depends on
            // it.
            if (ndkType == NdkType.UNITY) {
                variant.mergeResourcesProvider.get().dependsOn(ndkUploadTaskProvider)
            } else if (ndkType == NdkType.NATIVE) {
                variant.mergeResourcesProvider.get().dependsOn(ndkUploadTaskProvider)
            } else {
                logger.debug("Failed to register NDK upload task. Unknown NDK type.")
            }

            // Gradle runs this block when it realizes the task, so ndkType is read at that time,
            // not at registration.
            ndkUploadTaskProvider.configure {
                logger.debug("Starting to configure NdkUploadTask")
                if (ndkType == NdkType.UNITY) {
                    logger.debug("Configuring ndk for unity")
                    it.ndkType = NdkType.UNITY

                    // Run after whichever JNI / native libs merge task this variant has.
                    val mergeJniLibrariesTask = project.tryGetTaskProvider(
                        "merge%sJniLibFolders".format(StringUtils.capitalize(variant.name)),
                    )
                    val transformJniLibrariesTask = project.tryGetTaskProvider(
                        "transformNativeLibsWithMergeJniLibsFor%s".format(
                            StringUtils.capitalize(
                                variant.name,
                            ),
                        ),
                    )
                    val mergeNativeLibsTask = project.tryGetTaskProvider("merge%sNativeLibs".format(StringUtils.capitalize(variant.name)))

                    // mustRunAfter orders the tasks without adding a dependency, and it is set
                    // only when the JNI folder merge task exists. The transform task is preferred;
                    // otherwise merge<Variant>NativeLibs is used, e.g. "mergeReleaseNativeLibs"
                    // for variant release. If neither exists, no order is added.
                    if (mergeJniLibrariesTask.isTaskRegistered()) {
                        if (transformJniLibrariesTask.isTaskRegistered()) {
                            logger.debug("NdkUploadTask must run after transformJniLibrariesTask")
                            it.mustRunAfter(transformJniLibrariesTask)
                        } else if (mergeNativeLibsTask.isTaskRegistered()) {
                            logger.debug("NdkUploadTask must run after mergeNativeLibsTask")
                            it.mustRunAfter(mergeNativeLibsTask)
                        }
                    }
                } else if (ndkType == NdkType.NATIVE) {
                    logger.debug("Configuring ndk for native")
                    val externalNativeBuildTask = project.tryGetTaskProvider(
                        "externalNativeBuild%s".format(StringUtils.capitalize(variant.name)),
                    )
                    // The task's own ndkType is set only when the variant's externalNativeBuild
                    // task exists, e.g. "externalNativeBuildRelease"; otherwise the task keeps its
                    // default.
                    if (externalNativeBuildTask.isTaskRegistered()) {
                        it.ndkType = NdkType.NATIVE
                        logger.debug("NdkUploadTask must run after externalNativeBuildTask")
                        it.mustRunAfter(externalNativeBuildTask)
                    }
                } else {
                    logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
                }
            }
        } catch (e: Exception) {
            // The exception goes to the log, the test checkpoint, Sentry and the build reporter,
            // then is rethrown so the failure still stops configuration.
            logger.error("Error while registering NdkUploadTask for variant=%s.".format(variant.name), e)
            TestCheckpoints.exception(e)
            SentryManager.getInstance(context).sendException(e)
            buildReporter.onException(e)
            throw e
        }
    }

    /**
     * Returns whether an upload task is needed, and sets ndkType as a side effect on every path.
     */
    private fun ndkIsEnabled(variant: ApplicationVariant): Boolean {
        // Unity has a slightly different process to upload symbols, detect this to start the process
        // if we have unity then we are done.
        if (NdkUploadTask.isUnitySymbolsFilePresent(context, variant)) {
            // Unity is checked first, so a Unity symbols file wins even when cmake or ndkBuild is
            // also configured.
            logger.info("Unity symbols detected. Register symbols upload task for Unity process started.")
            ndkType = NdkType.UNITY
            return true
        }

        // Look for a cmake path first, then for an ndkBuild path.
        if (androidExtension.externalNativeBuild.cmake == null) {
            logger.debug("Cmake is null. NDK is not implemented.")
            ndkType = NdkType.UNDEFINED
            return false
        }

        val cmakePath = androidExtension.externalNativeBuild.cmake.path
        if (cmakePath != null) {
            logger.info("NDK detected. Cmake file exists in path %s.".format(cmakePath.path))
            ndkType = NdkType.NATIVE
            return true
        }

        logger.debug("Cmake configuration doesn't exist. Searching for Native Build is started")

        if (androidExtension.externalNativeBuild.ndkBuild == null) {
            logger.debug("NdkBuild is null. NDK is not implemented.")
            ndkType = NdkType.UNDEFINED
            return false
        }

        val ndkBuildPath = androidExtension.externalNativeBuild.ndkBuild.path
        // An ndkBuild block without a path counts as no NDK.
        if (ndkBuildPath == null) {
            logger.debug("NdkBuild configuration exists but the file is null. NDK is not implemented.")
            ndkType = NdkType.UNDEFINED
            return false
        }

        logger.info("NDK detected. NdkBuild file exists in path %s.".format(ndkBuildPath.path))
        ndkType = NdkType.NATIVE
        return true
    }
}
