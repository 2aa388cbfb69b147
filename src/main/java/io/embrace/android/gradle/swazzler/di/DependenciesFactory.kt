package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.network.getBaseUrl
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender

import java.time.Duration

import okhttp3.OkHttpClient

/**
 * A factory for resolving project dependencies.
 */
internal object DependenciesFactory {
    /**
     * Cap for a whole call on the quick client, in milliseconds: 3000 ms = 3 s.
     */
    private const val SHORT_NETWORK_CALL_TIMEOUT: Long = 3000

    /**
     * Must be assigned before networkService, networkServiceLogMuted or buildDataSender is first
     * read, because their lazy initializers read it and an unset lateinit throws.
     */
    lateinit var context: Context

    private val okHttpDefaultClient: OkHttpClient by lazy {
        initializeOkHttpClient()
    }

    private val okHttpClientQuickResponsive: OkHttpClient by lazy {
        initializeOkHttpClientQuickResponsive()
    }

    val networkService: NetworkService by lazy {
        initializeNetworkService(context)
    }

    val networkServiceLogMuted: NetworkService by lazy {
        initializeNetworkService(context, true, okHttpClientQuickResponsive)
    }

    private val gson: Gson by lazy {
        initializeGson()
    }

    val buildDataSender: BuildDataSender by lazy {
        initializeBuildDataSender()
    }

    internal fun initializeOkHttpClient() = OkHttpClient()

    internal fun initializeOkHttpClientQuickResponsive() = okHttpDefaultClient //Inherit config from parent client
        .newBuilder()
        .callTimeout(Duration.ofMillis(SHORT_NETWORK_CALL_TIMEOUT))
        .build()

    /**
     * The main service uses the default client, with no cap on a whole call, as uploads may take
     * long. The log-muted one uses the quick client, so its requests fail after 3 s.
     */
    internal fun initializeNetworkService(context: Context, muteLogs: Boolean = false, client: OkHttpClient = okHttpDefaultClient) = OkHttpNetworkService(
        client,
        context.getBaseUrl(),
        muteLogs,
    )

    internal fun initializeGson(): Gson = Gson()

    /**
     * Build data goes through the log-muted service.
     */
    internal fun initializeBuildDataSender(): BuildDataSender = BuildDataSender(
        networkServiceLogMuted,
        gson,
    )
}
