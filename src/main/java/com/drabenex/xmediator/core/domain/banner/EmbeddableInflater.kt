package com.drabenex.xmediator.core.domain.banner

import android.view.View
import android.view.ViewGroup

/**
 * The host view the app embeds; inflate places the network's banner view inside it.
 */
interface EmbeddableInflater {
    val view: ViewGroup?
    val viewable: Viewable?

    fun inflate(view: View)

    fun destroy()
}
