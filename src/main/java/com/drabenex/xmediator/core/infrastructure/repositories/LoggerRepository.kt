package com.drabenex.xmediator.core.infrastructure.repositories

/**
 * The remote logging levels and categories that the back end enabled through toggles.
 */
internal interface LoggerRepository {
    fun save(toggles: Set<String>)

    fun clear()

    fun getLevels(): Set<String>

    fun getCategories(): Set<String>
}
