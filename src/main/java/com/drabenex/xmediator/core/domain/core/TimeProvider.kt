/*
 * Supplies a millisecond clock; nowInSeconds divides its reading by 1000, dropping any remainder.
 */
package com.drabenex.xmediator.core.domain.core

interface TimeProvider {
    fun nowInMilliseconds(): Long
}

fun nowInSeconds(timeProvider: TimeProvider): Long = timeProvider.nowInMilliseconds() / 1000
