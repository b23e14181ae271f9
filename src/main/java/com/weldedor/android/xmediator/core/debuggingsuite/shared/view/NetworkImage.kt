package com.weldedor.android.xmediator.core.debuggingsuite.shared.view

import com.drabenex.xmediator.core.utils.HostSupplier

/**
 * Shows the logo of the network named [networkName], served by the SDK's host under a name made of
 * its lower-case letters and digits ("Meta Audience" gives "metaaudience.png").
 */
internal fun RemoteImageView.setNetworkImageUrlByName(networkName: String) {
    val fileName = networkName.lowercase().filter { it.isLetterOrDigit() }
    setImageUrl("${HostSupplier.host.trimEnd('/')}/debugging-suite/networks/$fileName.png")
}
