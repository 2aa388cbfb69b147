package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Context

/**
 * The API base URL: project property embrace.baseUrl, else the default settings' baseUrl.
 */
fun Context.getBaseUrl(): String =
    project.findProperty("embrace.baseUrl")?.toString() ?: configStore.get("baseUrl")
