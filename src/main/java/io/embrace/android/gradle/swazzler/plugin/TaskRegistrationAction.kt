/*
 * Runs once for each application variant it is given. It logs the variant at debug level, then
 * passes the variant on to NdkUploadTaskRegistration together with the shared context, the Android
 * extension and the build reporter.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.registration.NdkUploadTaskRegistration
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Registers the plugin's tasks for each application variant.
 */
class TaskRegistrationAction<Variant : ApplicationVariant, AndroidExtension : AppExtension>(
    private val context: Context,
    private val androidExtension: AndroidExtension,
    private val project: Project,
    private val buildReporter: BuildReporter,
) : Action<Variant> {
    override fun execute(variant: Variant) {
        project.logger.debug("Registering Embrace tasks for variant=${variant.name}")
        // A new registration object is made for each variant instead of one being shared between
        // them.
        NdkUploadTaskRegistration<Variant, AndroidExtension>(context, androidExtension, buildReporter).execute(variant)
    }
}
