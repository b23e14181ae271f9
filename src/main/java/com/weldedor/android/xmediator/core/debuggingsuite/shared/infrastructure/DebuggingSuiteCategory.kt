/*
 * Adds a debuggingSuite entry to Category's companion. It is built once and returned on every
 * access.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import com.drabenex.xmediator.core.utils.logging.Category

private val debuggingSuiteCategory = Category("DEBUGGING-SUITE")
val Category.Companion.debuggingSuite: Category get() = debuggingSuiteCategory
