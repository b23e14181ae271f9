package com.drabenex.xmediator.core.utils

import java.util.Calendar

/**
 * The epoch time in milliseconds of this calendar's moment moved [days] days back.
 */
fun Calendar.getEpochDaysFromNow(days: Int): Long =
    (clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -days) }.timeInMillis

/**
 * The epoch time in milliseconds of now moved the given number of hours back; a value, so it can
 * be passed where a (Int) -> Long is expected.
 */
val getEpochHoursFromNow: (Int) -> Long = { hours ->
    Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -hours) }.timeInMillis
}
