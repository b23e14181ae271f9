package com.drabenex.xmediator.healthcheck.infrastructure.trackers

/**
 * Adds metadata to Bugsnag through reflection when the host app ships it; does nothing otherwise.
 */
internal class BugsnagHelper {

    private val addMetadataMethod by lazy {
        try {
            Class.forName("com.bugsnag.android.Bugsnag")
                .getMethod("addMetadata", String::class.java, String::class.java, Any::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun addMetadata(key: String, value: String?) {
        kotlin.runCatching { addMetadataMethod?.invoke(null, SECTION, key, value) }
    }

    private companion object {
        const val SECTION = "xmediator"
    }
}
