/*
 * Reads the three consent values from adapter params and turns each nullable Boolean into Pangle's
 * int flag. updateConsent applies the flags through PAGConfig's static setters. The Builder
 * extensions set the same flags on a config that is still being built.
 */
package com.drabenex.xmediator.mediation.pangle.utils

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * Hands the app's consent to Pangle, whose flags are ints: 1 yes, 0 no, -1 unknown.
 */
internal object ConsentPangle {

    /**
     * Reads the consent the core adds to the params under com_weldedor_xmediator_*; only a real
     * Boolean counts, anything else is unknown.
     */
    fun consentFrom(params: Map<String, Any?>) = ConsentInformation(
        hasUserConsent = params["com_weldedor_xmediator_has_user_consent"] as? Boolean,
        doNotSell = params["com_weldedor_xmediator_do_not_sell"] as? Boolean,
        isChildDirected = params["com_weldedor_xmediator_is_child_directed"] as? Boolean,
    )

    fun updateConsent(consent: ConsentInformation) {
        XMediatorLogger.debug(Category.pangle) {
            "Updating consent: hasUserConsent ${consent.hasUserConsent}, doNotSell ${consent.doNotSell}, " +
                "isChildDirected ${consent.isChildDirected}"
        }
        // Each flag is set on its own, so an unknown value is sent as NOT_SET rather than skipped.
        PAGConfig.setGDPRConsent(consent.hasUserConsent.toPangleFlag())
        PAGConfig.setDoNotSell(consent.doNotSell.toPangleFlag())
        PAGConfig.setChildDirected(consent.isChildDirected.toPangleFlag())
    }
}

/**
 * Returns the builder so the calls can be chained.
 */
internal fun PAGConfig.Builder.setHasUserConsentInternal(hasUserConsent: Boolean?): PAGConfig.Builder =
    setGDPRConsent(hasUserConsent.toPangleFlag())

internal fun PAGConfig.Builder.setDoNotSellInternal(doNotSell: Boolean?): PAGConfig.Builder =
    setDoNotSell(doNotSell.toPangleFlag())

internal fun PAGConfig.Builder.setChildDirectedInternal(isChildDirected: Boolean?): PAGConfig.Builder =
    setChildDirected(isChildDirected.toPangleFlag())

/**
 * true gives 1 and false gives 0, while null gives PAGConfig.NOT_SET. So hasUserConsent false with
 * doNotSell null sends 0 and NOT_SET.
 */
private fun Boolean?.toPangleFlag() = when (this) {
    true -> 1
    false -> 0
    null -> PAGConfig.NOT_SET
}
