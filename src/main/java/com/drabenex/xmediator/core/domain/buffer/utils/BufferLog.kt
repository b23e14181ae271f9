/*
 * Debug and info helpers for the buffer, all logging under one shared AD-BUFFER category through
 * XMediatorLogger.
 */
package com.drabenex.xmediator.core.domain.buffer.utils

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

private val bufferCategory = Category("AD-BUFFER")

internal fun logDebug(message: () -> String) = XMediatorLogger.debug(bufferCategory, message)

internal fun logInfo(message: () -> String) = XMediatorLogger.info(bufferCategory, message)
