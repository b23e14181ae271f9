/*
 * The events fed to a banner's state handling: a load request, its three outcomes, and destroy.
 */
package com.drabenex.xmediator.core.domain.banner.states

sealed class BannerAction {
    object Load : BannerAction()
    object Fill : BannerAction()
    object NoFill : BannerAction()
    object RequestFailed : BannerAction()
    object Destroy : BannerAction()
}
