package com.drabenex.xmediator.core.infrastructure.errortracking.common

/**
 * Finds whose code an error came from: the rule of the first stack frame, from the top, that falls
 * in one of the rules' packages; null when none does.
 */
class ErrorAttributionService(private val rulesRepository: RulesRepository) {

    fun findRelatedError(throwable: Throwable): Rule? =
        findRelatedError(generateSequence(throwable) { it.cause }.flatMap { it.stackTrace.asSequence() }.map { it.className })

    /**
     * For stack traces as text, with frames written as "at package.Class.method(...)".
     */
    fun findRelatedError(stacktrace: String): Rule? =
        findRelatedError(stacktrace.lineSequence().map { it.trim() }.filter { it.startsWith("at ") }.map { it.removePrefix("at ") })

    private fun findRelatedError(frames: Sequence<String>): Rule? {
        val rules = rulesRepository.getRules()
        return frames.firstNotNullOfOrNull { frame ->
            rules.firstOrNull { rule -> rule.packagePrefixes.any { frame.startsWith("$it.") } }
        }
    }
}
