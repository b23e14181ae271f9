/*
 * An ad that loads and reports its outcome to loadListener; destroy releases it.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

interface Loadable {
    var loadListener: LoadableListener?

    fun load()

    fun destroy()
}
