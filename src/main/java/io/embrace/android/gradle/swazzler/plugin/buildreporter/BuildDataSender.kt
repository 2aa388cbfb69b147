/*
 * Serialises any object to JSON with Gson and posts it without query parameters. A failed answer's
 * IOException reaches the caller.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.NetworkService

/**
 * Posts build data to the API as JSON.
 */
class BuildDataSender(
    private val networkService: NetworkService,
    private val gson: Gson,
) {
    fun send(path: String, data: Any) {
        networkService.post(path, emptyMap(), gson.toJson(data).toByteArray(), "application/json")
    }
}
