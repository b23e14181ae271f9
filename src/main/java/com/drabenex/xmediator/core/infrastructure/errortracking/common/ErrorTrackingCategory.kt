/*
 * Adds Category.errorTracking, one shared ERROR-TRACKING logging category, created once.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.common

import com.drabenex.xmediator.core.utils.logging.Category

private val errorTrackingCategory = Category("ERROR-TRACKING")

val Category.Companion.errorTracking: Category
    get() = errorTrackingCategory
