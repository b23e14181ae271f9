/*
 * The reasons an adapter can fail to load, carried in Either results and in
 * LoadableListener.onFailedToLoad.
 */
package com.drabenex.xmediator.core.domain.mediation.errors

sealed class AdapterLoadError {
    object Timeout : AdapterLoadError()
    object InitTimeout : AdapterLoadError()
    object Initialization : AdapterLoadError()
    object ReInitialization : AdapterLoadError()
    object InvalidConfiguration : AdapterLoadError()
    object UnsupportedType : AdapterLoadError()
    object Unexpected : AdapterLoadError()

    data class RequestFailed(
        val errorCode: Int? = null,
        val errorName: String? = null,
        val errorMessage: String? = null,
    ) : AdapterLoadError() {
        /**
         * Convenience form for a numeric code and a message; errorName stays null.
         */
        constructor(code: Int, message: String?) : this(errorCode = code, errorMessage = message)
    }

    /**
     * The object cases print their class name, for example Timeout. RequestFailed is a data class,
     * so it gets its own generated toString that includes its fields.
     */
    override fun toString(): String = javaClass.simpleName
}
