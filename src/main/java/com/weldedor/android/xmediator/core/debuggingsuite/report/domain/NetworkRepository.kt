/*
 * Source of the partner list for the report, returned as a plain list on each call.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.domain

import com.drabenex.xmediator.core.domain.initialization.entities.Partner

interface NetworkRepository {
    fun getPartners(): List<Partner>
}
