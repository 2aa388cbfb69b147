/*
 * Gradle calls afterEvaluate once a project's build script has run. Only an evaluation that
 * recorded a failure is passed on to SentryManager.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import org.gradle.api.Project
import org.gradle.api.ProjectEvaluationListener
import org.gradle.api.ProjectState

/**
 * Sends a failed project evaluation to Sentry.
 */
class SwazzlerProjectEvaluationListener(private val context: Context) : ProjectEvaluationListener {
    /**
     * Nothing is done before evaluation.
     */
    override fun beforeEvaluate(project: Project) = Unit

    override fun afterEvaluate(project: Project, state: ProjectState) {
        // A successful evaluation has no failure and sends nothing.
        state.failure?.let { SentryManager.getInstance(context).sendException(it) }
    }
}
