/*
 * Builds the text of the log lines for the public ad API calls; the functions only format strings
 * and log nothing themselves. Each message names the call and the placement id. Three variants
 * explain a failed show by its cause: load never called for the placement, the ad still loading,
 * or any other error. The banner messages also cover create and getView calls, including warnings
 * for a repeated create or for load and getView before create.
 */
package com.weldedor.android.xmediator.core.api

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ShowError

// Log lines of InterstitialAds, RewardedAds and BannerAds; each class logs them in its own category.

internal fun addListenerLog(listener: Any) = "Called #addListener, listener: $listener"

internal fun removeListenerLog(listener: Any) = "Called #removeListener, listener: $listener"

internal fun loadLog(placementId: String) = "Called #load, placementId: $placementId"

internal fun isReadyLog(placementId: String) = "Called #isReady, placementId: $placementId"

internal fun isReadyWithoutPlacementLog() = "Called #isReady without placementId"

internal fun showLog(placementId: String) = "Called #show, placementId: $placementId"

internal fun showActivityLog() = "Called #show without placementId"

/**
 * The not-requested and still-loading variants take the same arguments as the generic one, so the
 * caller picks the variant by cause and the ShowError text is appended unchanged.
 */
internal fun logShowErrorNotRequested(placementId: String, showError: ShowError) =
    "Unable to show placementId: $placementId, #load was not called for it. Error: $showError"

internal fun logShowErrorLoading(placementId: String, showError: ShowError) =
    "Unable to show placementId: $placementId, the ad is still loading. Error: $showError"

internal fun logShowErrorOther(placementId: String, showError: ShowError) =
    "Failed to show placementId: $placementId. Error: $showError"

/**
 * The size prints as width then height joined by x, so a width of 320 and a height of 50 reads
 * 320x50.
 */
internal fun createLog(placementId: String, size: Banner.Size) =
    "Called #create, placementId: $placementId, size: ${size.width}x${size.height}"

/**
 * This warning says the repeated create is ignored; the two below name the create call that has to
 * come first.
 */
internal fun createWarning(placementId: String) =
    "Banner for placementId: $placementId was already created, #create ignored"

internal fun loadWarning(placementId: String) =
    "Banner for placementId: $placementId was not created, call #create before #load"

internal fun getViewLog(placementId: String) = "Called #getView, placementId: $placementId"

internal fun getViewWarning(placementId: String) =
    "Banner for placementId: $placementId was not created, call #create before #getView"
