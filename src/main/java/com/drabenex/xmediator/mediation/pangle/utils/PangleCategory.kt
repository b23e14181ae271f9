/*
 * Holds two logging categories for the Pangle adapter, one general and one for bidding, and
 * exposes each as an extension property on Category's companion that returns the same instance on
 * every read.
 */
package com.drabenex.xmediator.mediation.pangle.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val pangleCategory = Category("PANGLE")
private val pangleBiddingCategory = Category("PANGLE-BIDDING")

internal val Category.Companion.pangle: Category
    get() = pangleCategory

internal val Category.Companion.pangleBidding: Category
    get() = pangleBiddingCategory
