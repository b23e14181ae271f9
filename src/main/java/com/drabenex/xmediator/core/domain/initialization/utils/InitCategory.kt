/*
 * Registers an "INIT" logging category, exposed as Category.init and backed by one shared
 * instance.
 */
package com.drabenex.xmediator.core.domain.initialization.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val initCategory = Category("INIT")

val Category.Companion.init: Category
    get() = initCategory
