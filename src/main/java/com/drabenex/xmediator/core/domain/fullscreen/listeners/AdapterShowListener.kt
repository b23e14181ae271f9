/*
 * Callbacks a fullscreen adapter's showListener receives for show, click, dismissal, show failure
 * and network impression.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

interface AdapterShowListener {
    fun onShowed()

    fun onClicked()

    fun onDismissed()

    fun onFailedToShow(adapterShowError: AdapterShowError)

    fun onNetworkImpression()
}
