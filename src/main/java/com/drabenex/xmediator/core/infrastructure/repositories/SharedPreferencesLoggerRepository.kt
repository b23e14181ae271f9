/*
 * Stores logging toggles in a private shared preferences file. save splits a set of toggle strings
 * into levels and categories by prefix, strips the prefix, and overwrites both keys. The getters
 * read them back and return empty sets when nothing was saved, and clear wipes the whole file.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import android.content.Context

internal class SharedPreferencesLoggerRepository(
    context: Context,
    val advertisingId: String? = null,
    val appKey: String? = null,
) : LoggerRepository {

    private val sharedPreferences = context.getSharedPreferences(
        "com.drabenex.xmediator.unity.logging",
        Context.MODE_PRIVATE
    )

    override fun save(
        toggles: Set<String>,
    ) {
        with(sharedPreferences.edit()) {
            // For example, "remote_level_debug" is stored as "debug" under levels, and toggles
            // with neither prefix are dropped.
            putStringSet("levels", toggles.filterAndRemovePrefix("remote_level_"))
            putStringSet("categories", toggles.filterAndRemovePrefix("remote_category_"))
            apply()
        }
    }

    override fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    override fun getLevels(): Set<String> = sharedPreferences.getStringSet("levels", null).orEmpty()

    override fun getCategories(): Set<String> = sharedPreferences.getStringSet("categories", null).orEmpty()

    private fun Set<String>.filterAndRemovePrefix(prefix: String) = toList()
        .filter { it.startsWith(prefix) }
        .map { it.removePrefix(prefix) }
        .toSet()

}
