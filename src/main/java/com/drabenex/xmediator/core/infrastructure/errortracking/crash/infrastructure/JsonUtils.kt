/*
 * Converts ErrorReport to and from the JSON form kept by the file repository. A round trip is not
 * exact: "date" is never written, and null optional fields come back as empty strings or zero.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure

import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

internal fun ErrorReport.toJSONObject() = JSONObject().apply {
    put("id", id)
    put("timestamp_seconds", timestamp)
    put("type", type)
    // putOpt leaves the key out when the value is null.
    putOpt("threads_count", threadCount)
    putOpt("component", component)
    putOpt("message", message)
    putOpt("stacktrace", stacktrace)
    putOpt("toggles", toggles?.let { JSONArray(it) })
}

/**
 * getString throws JSONException when "id" or "type" is missing. Absent optional strings read as
 * "", and an absent thread count reads as 0.
 */
internal fun JSONObject.toErrorReport(defaultTime: Long) = ErrorReport(
    id = getString("id"),
    type = getString("type"),
    date = retrieveDate(),
    timestamp = optLong("timestamp_seconds", defaultTime),
    component = optString("component"),
    message = optString("message"),
    threadCount = optInt("threads_count"),
    stacktrace = optString("stacktrace"),
    toggles = optJSONArray("toggles").toStringSet(),
)

internal fun JSONObject.retrieveDate(): Date? {
    // A missing, zero or negative value yields null.
    val timeInMillis = optLong("date", 0L)
    return if (timeInMillis > 0) {
        Date(timeInMillis)
    } else {
        null
    }
}

private fun JSONArray?.toStringSet(): Set<String>? {
    if (this == null) return null
    // Duplicate entries collapse, so ["a","a"] becomes {"a"}.
    return (0 until length()).asSequence().map { optString(it) }.toSet()
}
