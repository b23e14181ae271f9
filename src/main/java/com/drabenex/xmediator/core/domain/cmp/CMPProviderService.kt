/*
 * Exposes on-demand privacy form checks, form display and consent reset. Each call asks the
 * factory for a fresh provider. When none can be created, each method logs an error and falls
 * back: false, an error passed to the callback, or doing nothing.
 */
package com.drabenex.xmediator.core.domain.cmp

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CMPProviderService(
    private val factory: CMPProviderFactory,
    private val dispatchers: CoroutineDispatchers
) {
    fun isPrivacyFormAvailable(context: Context): Boolean {
        val cmpProvider = factory.get()
        if (cmpProvider == null) {
            XMediatorLogger.error(Category.cmpService) {
                "isPrivacyFormAvailable failed. No such Provider."
            }
            return false
        }

        return cmpProvider.isPrivacyFormAvailable(context).also {
            XMediatorLogger.info(Category.cmpService) {
                "CMP Provider's isPrivacyFormAvailable result was $it."
            }
        }
    }

    /**
     * onComplete receives null on success or the provider's CMPError on failure. When no provider
     * exists, it is called synchronously with ShowPrivacyFormFailed. Otherwise it is called from
     * the launched coroutine once the form call returns.
     */
    fun showPrivacyForm(activity: Activity, onComplete: (CMPError?) -> Unit) {
        val cmpProvider = factory.get()

        if (cmpProvider == null) {
            XMediatorLogger.error(Category.cmpService) {
                "showPrivacyForm failed. No such Provider."
            }
            onComplete(
                CMPError.ShowPrivacyFormFailed(
                    message = "CMP Provider not found."
                )
            )
            return
        }

        XMediatorLogger.info(Category.cmpService) { "show privacy form" }

        // A new scope is created for each call and is not kept, so nothing in this class can
        // cancel the launched coroutine. The provider call runs on the main dispatcher.
        CoroutineScope(dispatchers.main).launch {
            // The provider gets only a weak reference to the activity, plus its application.
            when (val result = cmpProvider.showPrivacyOptionsForm(
                WeakReference(activity),
                activity.application
            )) {
                is Either.Error -> onComplete(result.error)
                is Either.Success -> onComplete(null)
            }
        }
    }

    fun reset(context: Context) {
        val cmpProvider = factory.get()
        if (cmpProvider == null) {
            XMediatorLogger.error(Category.cmpService) {
                "reset failed. No such Provider."
            }
            return
        }

        XMediatorLogger.info(Category.cmpService) {
            "CMP Provider's reset called."
        }

        cmpProvider.reset(context)
    }
}
