/*
 * Creates a new ViewabilityImpressionTracker for every uuid, all sharing one coroutine context
 * that defaults to the main dispatcher.
 */
package com.drabenex.xmediator.core.domain.banner

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

internal class DefaultImpressionTrackerFactory(
    private val coroutineContext: CoroutineContext = Dispatchers.Main,
) : ImpressionTrackerFactory {
    override fun create(uuid: String): ImpressionTracker = ViewabilityImpressionTracker(coroutineContext, uuid)
}
