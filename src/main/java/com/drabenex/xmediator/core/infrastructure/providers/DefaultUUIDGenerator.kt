/*
 * Returns a new random version 4 UUID string on each call.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import java.util.UUID

class DefaultUUIDGenerator : UUIDGenerator {
    override fun generate(): String = UUID.randomUUID().toString()
}
