/*
 * Holds the build id that Context makes once for each variant name and then reuses.
 */
package io.embrace.android.gradle.swazzler

class BuildInfo(val buildId: String)
