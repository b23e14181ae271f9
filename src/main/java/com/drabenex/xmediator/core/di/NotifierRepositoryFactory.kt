/*
 * Creates a NotifierRepositoryDefault that uses DIComponent's notifierApi and a new
 * DefaultUUIDGenerator made on each invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.DefaultUUIDGenerator
import com.drabenex.xmediator.core.infrastructure.repositories.NotifierRepositoryDefault

internal class NotifierRepositoryFactory : (() -> NotifierRepositoryDefault) {
    override fun invoke(): NotifierRepositoryDefault = NotifierRepositoryDefault(
        notifierApi = DIComponent.notifierApi,
        uuidGenerator = DefaultUUIDGenerator()
    )
}
