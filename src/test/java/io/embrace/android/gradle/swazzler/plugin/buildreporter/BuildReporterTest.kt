/*
 * Tests the build report sent to the API server that AndroidProject mocks. Once a project is
 * configured, one JSON body goes to BUILD_DATA_PATH with each variant, the AGP and Gradle versions
 * and the requested task names, and embrace.disableCollectBuildData stops it. A configuration
 * failure goes to BUILD_ERROR_PATH and also to a Sentry server mocked here through the DSN
 * property.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.AndroidProject
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BuildReporterTest {
    @Test
    fun `the build data is reported once the project is configured, unless disabled`() {
        // Drains requests left by earlier tests, since one server serves the whole JVM.
        AndroidProject.requests()
        AndroidProject.create { project ->
            project.gradle.startParameter.setTaskNames(listOf("clean", "assembleDebug"))
            project.extensions.getByType(EmbraceExtension::class.java).variants.create("debug") { it.appId = "abcde" }
        }
        // single() also checks that configuring sent exactly one request.
        val request = AndroidProject.requests().single()
        assertEquals(BuildReporter.BUILD_DATA_PATH, request.path)
        val data = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        val variants = data.getAsJsonArray("variants").map { it.asJsonObject }.associateBy { it["name"].asString }
        assertEquals(setOf("debug", "release"), variants.keys)
        assertEquals("abcde", variants.getValue("debug")["appId"].asString)
        // release has no embrace variant entry, so its object has no appId key.
        assertFalse(variants.getValue("release").has("appId"))
        assertEquals("7.0.4", data["agpVersion"].asString)
        assertEquals("7.6", data["gradleVersion"].asString)
        assertEquals("clean assembleDebug", data["userGradleCommand"].asString)

        AndroidProject.create(mapOf("embrace.disableCollectBuildData" to "true"))
        assertEquals(emptyList<Any>(), AndroidProject.requests())
    }

    @Test
    fun `a failure while configuring reaches the reporter and Sentry`() {
        AndroidProject.requests()
        val sentry = MockWebServer().apply { start() }
        // The first request gets this 500, and the test expects it to fail configuration as an
        // IOException whose message carries the body.
        AndroidProject.server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        assertThrows(Exception::class.java) {
            AndroidProject.create(mapOf("embrace.sentryDsn" to "http://key@localhost:${sentry.port}/1"))
        }
        // The error report is sent after the failed request, so it is the last one recorded.
        val error = AndroidProject.requests().last()
        assertEquals(BuildReporter.BUILD_ERROR_PATH, error.path)
        val body = JsonParser.parseString(error.body.readUtf8()).asJsonObject
        assertEquals("java.io.IOException", body["exception"].asString)
        assertTrue(body["message"].asString.contains("down"))

        // Waits up to 5 s because the Sentry client sends on its own thread, and the body is read
        // whether or not it is gzipped.
        val envelope = sentry.takeRequest(5, TimeUnit.SECONDS)!!
        val text = if (envelope.getHeader("Content-Encoding") == "gzip") {
            GZIPInputStream(envelope.body.inputStream()).readBytes().decodeToString()
        } else {
            envelope.body.readUtf8()
        }
        assertTrue(text.contains("SwazzlerException"))
        sentry.shutdown()
    }
}
