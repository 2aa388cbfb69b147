package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.Context
import io.sentry.Sentry

/**
 * Sends the plugin's errors to Sentry, at the DSN of project property embrace.sentryDsn, else of
 * the default settings. Without a DSN nothing is sent.
 */
class SentryManager private constructor(private val dsn: String) {
    init {
        if (dsn.isNotBlank()) {
            Sentry.init { it.dsn = dsn }
        }
    }

    fun sendException(e: Throwable) {
        if (dsn.isBlank()) {
            return
        }
        Sentry.captureException(e)
        Sentry.flush(FLUSH_TIMEOUT_MS)
    }

    companion object {
        private const val FLUSH_TIMEOUT_MS = 3000L

        private var instance: SentryManager? = null

        /**
         * Sentry is set up again only when the DSN changes.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SentryManager {
            val dsn = context.project.findProperty("embrace.sentryDsn")?.toString() ?: context.configStore.get("sentryDsn") ?: ""
            return instance?.takeIf { it.dsn == dsn } ?: SentryManager(dsn).also { instance = it }
        }
    }
}
