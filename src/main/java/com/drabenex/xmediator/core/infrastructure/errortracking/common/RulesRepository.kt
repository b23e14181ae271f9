/*
 * Supplies the attribution rules, by default a fixed list of seven components.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.common

/**
 * The SDK and the networks it mediates, by the packages of their code.
 */
class RulesRepository(
    private val rules: List<Rule> = listOf(
        Rule("xmediator", listOf("com.drabenex.xmediator", "com.drabenex.android.xmediator", "com.weldedor.android.xmediator")),
        Rule("pangle", listOf("com.bytedance.sdk")),
        Rule("applovin", listOf("com.applovin")),
        Rule("vungle", listOf("com.vungle")),
        Rule("google_ads", listOf("com.google.android.gms.ads", "com.google.android.ump")),
        Rule("aps", listOf("com.amazon.device.ads")),
        Rule("mintegral", listOf("com.mbridge")),
    ),
) {
    /**
     * Order matters, because ErrorAttributionService takes the first rule with a matching prefix,
     * so when prefixes overlap the earlier entry wins.
     */
    fun getRules(): List<Rule> = rules
}
