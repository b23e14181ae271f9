/*
 * A no-op MainMenuContract whose selected network flow emits a single null and whose callbacks do
 * nothing.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.main.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class MainMenuNotInitialized : MainMenuContract {
    override val selectedNetwork: Flow<String?> = flowOf(null)
    override fun onFinishTestClicked() = Unit
    override fun onCleared() = Unit
}
