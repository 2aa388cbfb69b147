package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.Context
import org.gradle.api.Project

object AsmTasks {
    /**
     * Has every variant's classes, the app's and its libraries', swazzled through AGP's ASM API.
     */
    @JvmStatic
    fun <T> registerAsmTasks(project: Project, config: Lazy<T>, context: Context) {
        AsmCompatibilityHelper.registerAsmFactory(
            project,
            RegisterAsmTasksAction(project, InstrumentationScope.ALL, config, context),
        )
    }
}
