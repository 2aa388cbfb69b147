package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.instrumentation.SwazzleRule
import org.gradle.api.Project

/**
 * The `swazzler {}` block.
 */
@Suppress("UNUSED_PARAMETER")
open class SwazzlerExtension(project: Project) {
    var disableDependencyInjection: Boolean = false

    val rules: MutableList<SwazzleRule> = mutableListOf()

    /**
     * Every call to [owner].[method] becomes a static call of [method] on [hook], e.g.
     * `rule("okhttp3.OkHttpClient", "newCall", "com.example.OkHttpHooks")`.
     */
    fun rule(owner: String, method: String, hook: String) {
        rules.add(SwazzleRule(owner, method, hook))
    }
}
