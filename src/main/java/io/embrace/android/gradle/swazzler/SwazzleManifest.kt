package io.embrace.android.gradle.swazzler

/**
 * The plugin's own version, which is also the version of the SDK it adds.
 */
class SwazzleManifest(val version: String)
