/*
 * A swappable source of id strings that can be given as a lambda.
 */
package com.drabenex.xmediator.core.infrastructure.providers

fun interface UUIDGenerator {
    fun generate(): String
}
