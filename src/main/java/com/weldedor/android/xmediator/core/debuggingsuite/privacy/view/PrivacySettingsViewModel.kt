/*
 * Keeps the consent values for the privacy settings screen in a state flow that starts at null. In
 * init it collects GetConsent on its own scope and stores each snapshot. A failure during
 * collection is logged as a warning instead of being rethrown. onCleared cancels the scope, which
 * ends the collection.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.view

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.Consent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action.GetConsent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action.GetNetworksConsent
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The consent values; null until the SDK has initialized.
 */
class PrivacySettingsViewModel(
    private val getConsent: GetConsent,
    getNetworksConsent: GetNetworksConsent,
    private val viewModelScope: CoroutineScope = CoroutineScope(CoroutineDispatchers().computation),
) {
    /**
     * Logs any non-cancellation failure from the launched collector with its message. Cancellation
     * exceptions, such as those caused by onCleared, produce no warning.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        if (exception !is CancellationException) {
            XMediatorLogger.warning(Category.debuggingSuite) { "Privacy settings failed: ${exception.message}" }
        }
    }

    /**
     * Null until the first successful initialization produces a snapshot. The activity shows N/D
     * for every field while it stays null.
     */
    private val _consent = MutableStateFlow<Consent?>(null)
    val consent: Flow<Consent?> = _consent

    init {
        // Collection starts at construction, so the first snapshot may arrive before the activity
        // starts observing. The StateFlow keeps it until then.
        viewModelScope.launch(exceptionHandler) {
            getConsent.execute().collect { _consent.value = it }
        }
    }

    /**
     * Must be called when the screen goes away, otherwise the collector keeps running on the
     * computation dispatcher.
     */
    fun onCleared() {
        viewModelScope.cancel()
    }
}
