/*
 * User properties for Unity, holding just the user id.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.UserProperties

class UserPropertiesDto(val userId: String?) {
    internal fun toUserProperties() = UserProperties(userId = userId)
}
