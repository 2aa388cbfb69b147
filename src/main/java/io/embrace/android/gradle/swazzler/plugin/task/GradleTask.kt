/*
 * Base for the plugin's per-variant tasks. registerTaskForVariant registers the task lazily, and
 * only when Gradle creates it are its context, Android extension, variant and reporter filled in.
 * The lateinit fields are set nowhere else, so a task of this type created any other way fails on
 * its first access to them.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import org.apache.commons.lang3.StringUtils
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskProvider

/**
 * A task of the plugin for one variant.
 */
abstract class GradleTask : DefaultTask() {
    /**
     * Internal keeps these objects out of the task's up-to-date checks.
     */
    @get:Internal
    lateinit var context: Context

    @get:Internal
    lateinit var androidExtension: AppExtension

    @get:Internal
    lateinit var variant: ApplicationVariant

    @get:Internal
    lateinit var buildReporter: BuildReporter

    companion object {
        /**
         * Registers [name] plus the capitalized variant name, e.g. ndkUploadTaskDebug.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : GradleTask> registerTaskForVariant(
            context: Context,
            name: String,
            taskClass: Class<in T>,
            androidExtension: AppExtension,
            variant: ApplicationVariant,
            buildReporter: BuildReporter,
        ): TaskProvider<T> = context.project.tasks.register(name + StringUtils.capitalize(variant.name), taskClass as Class<T>) {
            // These assignments run inside the configuration action, that is, only once Gradle
            // realizes the task.
            it.context = context
            it.androidExtension = androidExtension
            it.variant = variant
            it.buildReporter = buildReporter
        }
    }
}
