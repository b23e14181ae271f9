/*
 * A consent management platform the SDK drives. It can refresh consent requirements, gather
 * consent when needed and show the privacy options form. Its state can also be queried or reset.
 */
package com.drabenex.xmediator.core.domain.cmp

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.domain.core.Either

import java.lang.ref.WeakReference

import kotlinx.coroutines.CompletableDeferred

interface CMPProvider {
    val CMPName: String

    val CMPVersion: String

    fun canRequestAds(activityWeakReference: WeakReference<Activity>, application: Application): Boolean

    fun isPrivacyFormAvailable(context: Context): Boolean

    /**
     * Returns a deferred the caller awaits for the outcome, instead of suspending.
     */
    fun requestConsentInfoUpdate(
        activityWeakReference: WeakReference<Activity>,
        application: Application,
        params: CMPParams,
    ): CompletableDeferred<Either<CMPError, Unit>>

    fun reset(context: Context)

    /**
     * Suspends until the consent flow ends, returning an error if it failed.
     */
    suspend fun gatherConsentIfRequired(
        activityWeakReference: WeakReference<Activity>,
        application: Application,
    ): Either<CMPError, Unit>

    suspend fun showPrivacyOptionsForm(
        activityWeakReference: WeakReference<Activity>,
        application: Application,
    ): Either<CMPError, Unit>
}
