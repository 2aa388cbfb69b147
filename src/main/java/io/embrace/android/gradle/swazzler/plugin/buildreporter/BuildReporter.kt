/*
 * Keeps the configured build's static data and posts it on request. It also turns each failed task
 * that Gradle reports into an error report that carries the same request id.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.GradleException
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskFinishEvent
import java.util.UUID

/**
 * Sends the build's static data and the errors of the build. A build service, so that Gradle tells
 * it of each task that finishes.
 */
abstract class BuildReporter : BuildService<BuildServiceParameters.None>, OperationCompletionListener {
    /**
     * Must be set before any report is sent; BuildReporterFactory sets it.
     */
    lateinit var sender: BuildDataSender

    private var buildStaticData: BuildStaticData? = null

    /**
     * A random id is used until static data arrives, so earlier error reports still carry one.
     * setBuildStaticData then replaces it with the data's own id.
     */
    private var requestId = UUID.randomUUID().toString()

    fun setBuildStaticData(data: BuildStaticData?) {
        buildStaticData = data
        data?.let { requestId = it.requestId }
    }

    fun reportStaticData() {
        // Without static data, nothing is posted.
        buildStaticData?.let { sender.send(BUILD_DATA_PATH, it) }
    }

    fun onException(e: Throwable) {
        sender.send(BUILD_ERROR_PATH, mapOf("requestId" to requestId, "exception" to e.javaClass.name, "message" to e.message))
    }

    override fun onFinish(event: FinishEvent) {
        // Any event that is not a failed task returns here.
        val result = (event as? TaskFinishEvent)?.result as? TaskFailureResult ?: return
        // The failure messages are joined with ", ", and a missing message counts as empty, e.g.
        // "Task :app:foo failed: a, b".
        onException(GradleException("Task ${event.descriptor.taskPath} failed: ${result.failures.joinToString { it.message ?: "" }}"))
    }

    companion object {
        const val BUILD_DATA_PATH = "/v1/build/data"
        const val BUILD_ERROR_PATH = "/v1/build/error"
    }
}
