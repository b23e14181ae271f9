/*
 * Two kinds of waterfall: the default one and a fast one.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

enum class WaterfallType {
    DEFAULT,
    FAST,
}
