/*
 * One entry of BuildStaticData's variant list; appId and versionName may be null.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

data class VariantStaticData(
    val name: String,
    val appId: String?,
    val buildId: String,
    val versionName: String?,
)
