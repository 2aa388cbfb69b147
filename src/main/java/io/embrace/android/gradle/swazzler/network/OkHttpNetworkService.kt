/*
 * Implements NetworkService with OkHttp. It joins the base URL and the path, adds the query
 * parameters, posts the body synchronously and returns the answer's text. If the status is not a
 * success, it throws an IOException instead.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Logger
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OkHttpNetworkService(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean,
) : NetworkService {
    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    override fun post(path: String, params: Map<String, String>, body: ByteArray, contentType: String): String {
        // Trimming both sides leaves exactly one slash at the join, whether the base ends with one
        // and the path starts with one or not.
        val url = "${baseUrl.trimEnd('/')}/${path.trimStart('/')}".toHttpUrl().newBuilder()
        params.forEach { (name, value) -> url.addQueryParameter(name, value) }
        val request = Request.Builder().url(url.build()).post(body.toRequestBody(contentType.toMediaType())).build()
        // use closes the response on every path, including the throw below.
        client.newCall(request).execute().use { response ->
            val answer = response.body?.string() ?: ""
            if (!muteLogs) {
                logger.debug("POST ${request.url} answered ${response.code}")
            }
            if (!response.isSuccessful) {
                // The answer is read before this check, so the error message can include the
                // server's text.
                throw IOException("POST ${request.url.encodedPath} failed with ${response.code}: $answer")
            }
            return answer
        }
    }
}
