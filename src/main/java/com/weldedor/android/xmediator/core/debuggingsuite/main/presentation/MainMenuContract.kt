/*
 * Declares what the main menu screen reads and calls: the selected network flow, a finish-test
 * action and a teardown call.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.main.presentation

import kotlinx.coroutines.flow.Flow

interface MainMenuContract {
    val selectedNetwork: Flow<String?>
    fun onFinishTestClicked()
    fun onCleared()
}
