package com.drabenex.xmediator.core.infrastructure.repositories

/**
 * Names of the partners that bid (client or server side) in this session.
 */
internal class PrebidPartnersRepository {

    @Volatile
    private var names: List<String> = emptyList()

    fun save(names: List<String>) {
        this.names = names
    }

    fun get(): List<String> = names
}
