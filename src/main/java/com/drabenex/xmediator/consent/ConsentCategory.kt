/*
 * Gives the consent code its own logging category.
 */
package com.drabenex.xmediator.consent

import com.drabenex.xmediator.core.utils.logging.Category

private val consentCategory = Category("CONSENT")

internal val Category.Companion.consent: Category
    get() = consentCategory
