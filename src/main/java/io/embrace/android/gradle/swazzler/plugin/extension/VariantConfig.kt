package io.embrace.android.gradle.swazzler.plugin.extension

/**
 * One variant's entry in the `embrace {}` block.
 */
open class VariantConfig(val name: String) {
    var appId: String? = null
    var apiToken: String? = null
}
