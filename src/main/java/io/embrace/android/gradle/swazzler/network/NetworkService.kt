package io.embrace.android.gradle.swazzler.network

interface NetworkService {
    /**
     * Posts [body] to [path] under the API base URL, with [params] as query parameters, and
     * returns the answer's body. A failed answer throws an IOException with the server's answer.
     */
    fun post(path: String, params: Map<String, String>, body: ByteArray, contentType: String): String
}
