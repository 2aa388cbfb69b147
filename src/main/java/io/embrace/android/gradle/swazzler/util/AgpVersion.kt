package io.embrace.android.gradle.swazzler.util

import com.android.Version

/**
 * An AGP version; [version] prints as e.g. 7.0.4.
 */
class AgpVersion private constructor(val version: KotlinVersion) {

    companion object {
        val CURRENT = parse(Version.ANDROID_GRADLE_PLUGIN_VERSION)
        val AGP_4_2_2 = AgpVersion(KotlinVersion(4, 2, 2))
        val AGP_7_1_0 = AgpVersion(KotlinVersion(7, 1, 0))
        val AGP_8_0_0 = AgpVersion(KotlinVersion(8, 0, 0))

        fun isAtLeast(other: AgpVersion): Boolean = CURRENT.version >= other.version

        /**
         * Takes the numbers before any suffix, so 8.0.0-alpha01 reads as 8.0.0.
         */
        private fun parse(text: String): AgpVersion {
            val parts = text.substringBefore('-').split('.').map { it.toInt() } + listOf(0, 0)
            return AgpVersion(KotlinVersion(parts[0], parts[1], parts[2]))
        }
    }
}
