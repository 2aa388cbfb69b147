/*
 * Looks up tasks by name without throwing. tryGetTaskProvider turns an unknown name into null, and
 * isTaskRegistered treats a null or absent provider as not registered. The variant overload builds
 * the name from a prefix and the capitalized variant name.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

internal fun <Variant : ApplicationVariant> Project.isTaskRegistered(
    taskName: String,
    variant: Variant
): Boolean {
    // e.g. "ndkUploadTask" with variant "debug" looks up "ndkUploadTaskDebug".
    return tryGetTaskProvider(
        "%s%s".format(
            taskName,
            StringUtils.capitalize(
                variant.name
            )
        )
    ).isTaskRegistered()
}

internal fun TaskProvider<Task>?.isTaskRegistered(): Boolean {
    return this != null && this.isPresent
}

internal fun Project.tryGetTaskProvider(taskName: String): TaskProvider<Task>? =
    try {
        tasks.named(taskName)
    } catch (ex: UnknownTaskException) {
        null
    }
