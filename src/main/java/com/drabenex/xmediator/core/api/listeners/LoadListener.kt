/*
 * Callbacks for the outcome of an ad load.
 */
package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults

interface LoadListener {
    /**
     * Has an empty body, so implementers may skip it.
     */
    fun onPrebiddingFinished(result: PrebiddingResults) {}
    fun onLoaded(loadResult: LoadResult)
    fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?)
}
