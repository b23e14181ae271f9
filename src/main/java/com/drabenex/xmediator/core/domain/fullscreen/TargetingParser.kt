package com.drabenex.xmediator.core.domain.fullscreen

/**
 * Turns bid targeting into the keyword string ad servers take: "key:value" pairs joined by
 * commas, one pair per element when a value is a collection.
 */
internal class TargetingParser {
    fun toKeywords(targeting: Map<String, Any>): String =
        targeting.flatMap { (key, value) ->
            when (value) {
                is Collection<*> -> value.map { "$key:$it" }
                is Array<*> -> value.map { "$key:$it" }
                else -> listOf("$key:$value")
            }
        }.joinToString(",")
}
