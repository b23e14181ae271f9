/*
 * Creates a ConsentResolverInternal that depends only on the application context, and returns a
 * new resolver on each invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.consent.ConsentResolverInternal

internal class ConsentResolverFactory : (() -> ConsentResolverInternal) {
    override fun invoke(): ConsentResolverInternal = ConsentResolverInternal(
        context = DIComponent.application
    )
}
