/*
 * Wraps a millisecond count with ordering, subtraction and value equality. Instances come only
 * from fromMilliseconds or ZERO, because the constructor is private.
 */
package com.drabenex.xmediator.core.domain.core

/**
 * A span of time with millisecond precision; it prints as its number of milliseconds.
 */
class Duration private constructor(private val milliseconds: Long) : Comparable<Duration> {

    fun inMilliseconds(): Long = milliseconds

    /**
     * Subtraction does not clamp, so 100 minus 300 gives -200.
     */
    operator fun minus(other: Duration) = Duration(milliseconds - other.milliseconds)

    override fun compareTo(other: Duration) = milliseconds.compareTo(other.milliseconds)

    override fun equals(other: Any?) = other is Duration && other.milliseconds == milliseconds

    override fun hashCode() = milliseconds.hashCode()

    override fun toString() = milliseconds.toString()

    companion object {
        val ZERO = Duration(0L)

        fun fromMilliseconds(milliseconds: Long) = Duration(milliseconds)
    }
}
