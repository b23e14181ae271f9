package com.drabenex.xmediator.core.domain.userproperties

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * Holds the user properties the app set last; they go with every later request.
 */
class UserPropertiesService {

    @Volatile
    private var userProperties: UserProperties? = null

    fun update(userProperties: UserProperties) {
        this.userProperties = userProperties
        XMediatorLogger.debug { "User properties updated: $userProperties" }
    }

    fun get(): UserProperties? = userProperties
}
