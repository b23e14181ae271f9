/*
 * Keeps one set of enabled toggle names and answers each feature question by checking whether its
 * exact name is in that set. Calling setInternalToggles swaps in the whole set with one write, and
 * every later read sees the new set. No getter caches anything: each one looks its name up again
 * on every access. Any name not in the current set reads as false.
 */
package com.drabenex.xmediator.core.utils

/**
 * The SDK's internal toggles. The back end sends the set of enabled toggle names with each
 * initialization response; until the first one arrives the defaults below are in force.
 */
object XMediatorToggles {

    /**
     * Only these names are on before the first setInternalToggles call; every other toggle reads
     * false until the back end names it.
     */
    private val defaults = setOf(
        "xmediator_x3m_anr_tracking_enabled",
        "xmediator_x3m_crash_tracking_enabled",
        "xmediator_x3m_device_properties_enabled",
        "xmediator_x3m_adapter_versions_enabled",
        "xmediator_x3m_health_tracking_enabled",
        "xmediator_x3m_consent_resolver_enabled",
        "xmediator_x3m_debugger_suite_enabled",
        "xmediator_x3m_live_testing_enabled",
        "xmediator_x3m_stats_local_enabled",
        "xmediator_x3m_track_web_view_properties",
        "xmediator_x3m_tracking_enabled",
    )

    /**
     * Volatile so that a set stored on one thread is seen by reads on other threads; this object
     * only ever reassigns it and never changes it in place.
     */
    @Volatile
    private var toggles: Set<String> = defaults

    /**
     * Replaces the set rather than merging into it: after
     * setInternalToggles(setOf("xmediator_x3m_buffer_enabled")), isBufferEnabled is true but
     * trackingEnabled turns false, even though it is a default. An empty set turns every toggle
     * off.
     */
    fun setInternalToggles(toggles: Set<String>) {
        this.toggles = toggles
    }

    /**
     * Exact, case-sensitive membership check, with no prefix or pattern matching.
     */
    private fun enabled(name: String) = toggles.contains(name)

    /**
     * The names of the toggles in force, e.g. to record them with an error report.
     */
    val enabledToggles: Set<String> get() = toggles

    /**
     * Each getter reads the current set again on every access, so two reads can differ if the set
     * is replaced between them.
     */
    val anrTrackingEnabled: Boolean get() = enabled("xmediator_x3m_anr_tracking_enabled")
    val bannerAppBidderSizeEnabled: Boolean get() = enabled("xmediator_x3m_banner_app_bidder_size_enabled")
    val bannerDestroyOnRefresh: Boolean get() = enabled("xmediator_x3m_banner_destroy_on_refresh")
    val bannerExponentialBackoffDisabled: Boolean get() = enabled("xmediator_x3m_banner_exponential_backoff_disabled")
    val bannerImpressionErrorEnabled: Boolean get() = enabled("xmediator_x3m_banner_impression_error_enabled")
    val bannerRequestCancellingFixEnabled: Boolean get() = enabled("xmediator_x3m_banner_request_cancelling_fix_enabled")
    val crashTrackingEnabled: Boolean get() = enabled("xmediator_x3m_crash_tracking_enabled")
    val debuggingSuiteDeveloperSettings: Boolean get() = enabled("xmediator_x3m_debugging_suite_developer_settings")
    val debuggingSuiteHeliumAdapters: Boolean get() = enabled("xmediator_x3m_debugging_suite_helium_adapters")
    val debuggingSuiteMetaViaAdMob: Boolean get() = enabled("xmediator_x3m_debugging_suite_meta_via_admob")
    val detectStrictModeViolationsEnabled: Boolean get() = enabled("xmediator_x3m_detect_strict_mode_violations_enabled")
    val devicePropertiesEnabled: Boolean get() = enabled("xmediator_x3m_device_properties_enabled")
    val adapterVersionsEnabled: Boolean get() = enabled("xmediator_x3m_adapter_versions_enabled")
    val healthTrackingEnabled: Boolean get() = enabled("xmediator_x3m_health_tracking_enabled")
    val initMessageLogEnabled: Boolean get() = enabled("xmediator_x3m_init_message_log_enabled")
    val isAdOpportunityEnabled: Boolean get() = enabled("xmediator_x3m_ad_opportunity_enabled")
    val isAllowBannerReloadingEnabled: Boolean get() = enabled("xmediator_x3m_allow_banner_reloading_enabled")
    val isBannerAutorefreshV2Enabled: Boolean get() = enabled("xmediator_x3m_banner_autorefresh_v2_enabled")
    val isBannerBlockDescendantsFocusabilityEnabled: Boolean get() = enabled("xmediator_x3m_banner_block_descendants_focusability_enabled")
    val isBannerManualLoadForceAutorefreshEnabled: Boolean get() = enabled("xmediator_x3m_banner_manual_load_force_autorefresh_enabled")
    val isBufferEnabled: Boolean get() = enabled("xmediator_x3m_buffer_enabled")
    val isCircuitBreakerEnabled: Boolean get() = enabled("xmediator_x3m_circuit_breaker_enabled")
    val isCleanSavedIsChildDirectedEnabled: Boolean get() = enabled("xmediator_x3m_clean_saved_is_child_directed_enabled")
    val isCleanWaterfallCacheEnabled: Boolean get() = enabled("xmediator_x3m_clean_waterfall_cache_enabled")
    val isClientSessionIdForStatsEnabled: Boolean get() = enabled("xmediator_x3m_client_session_id_for_stats_enabled")
    val isConsentResolverEnabled: Boolean get() = enabled("xmediator_x3m_consent_resolver_enabled")
    val isDebuggerSuiteEnabled: Boolean get() = enabled("xmediator_x3m_debugger_suite_enabled")
    val isDebuggerSuiteShakeDetectionEnabled: Boolean get() = enabled("xmediator_x3m_debugger_suite_shake_detection_enabled")
    val isDebuggingSuiteHeliumMetaAdapterEnabled: Boolean get() = enabled("xmediator_x3m_debugging_suite_helium_meta_adapter_enabled")
    val isInstanceSoftTimeoutEnabled: Boolean get() = enabled("xmediator_x3m_instance_soft_timeout_enabled")
    val isLatencyFixDisabled: Boolean get() = enabled("xmediator_x3m_latency_fix_disabled")
    val isPopulateExtrasEnabled: Boolean get() = enabled("xmediator_x3m_populate_extras_enabled")
    val isRecoveryUnexpectedFailEnabled: Boolean get() = enabled("xmediator_x3m_recovery_unexpected_fail_enabled")
    val isSafeDataBaseEnabled: Boolean get() = enabled("xmediator_x3m_safe_data_base_enabled")
    val isUnexpectedFailToLoadLogEnabled: Boolean get() = enabled("xmediator_x3m_unexpected_fail_to_load_log_enabled")
    val isWaterfallPacingEnabled: Boolean get() = enabled("xmediator_x3m_waterfall_pacing_enabled")
    val liveTestingEnabled: Boolean get() = enabled("xmediator_x3m_live_testing_enabled")
    val statsLocalEnabled: Boolean get() = enabled("xmediator_x3m_stats_local_enabled")
    val trackWebViewProperties: Boolean get() = enabled("xmediator_x3m_track_web_view_properties")
    val trackingEnabled: Boolean get() = enabled("xmediator_x3m_tracking_enabled")
    val useMediationActivity: Boolean get() = enabled("xmediator_x3m_use_mediation_activity")
    val viewabilityObstructionDisabled: Boolean get() = enabled("xmediator_x3m_viewability_obstruction_disabled")
    val xifaInAdapterEnabled: Boolean get() = enabled("xmediator_x3m_xifa_in_adapter_enabled")

    /**
     * Declared as a function rather than a property, but it checks the set the same way the
     * getters above do.
     */
    fun isAllowBannerDisableAutorefresh(): Boolean = enabled("xmediator_x3m_allow_banner_disable_autorefresh")

    /**
     * The toggle name is built per network: for "pangle" it is
     * xmediator_x3m_track_network_sdk_banner_impression_pangle. The string template renders a null
     * name as the text null, so null matches only a toggle with that literal suffix.
     */
    fun trackNetworkSdkBannerImpressionEnabled(networkName: String?): Boolean =
        enabled("xmediator_x3m_track_network_sdk_banner_impression_$networkName")

    /**
     * Uses the same per-network naming as the banner variant, with fullscreen in place of banner.
     */
    fun trackNetworkSdkFullscreenImpressionEnabled(networkName: String?): Boolean =
        enabled("xmediator_x3m_track_network_sdk_fullscreen_impression_$networkName")
}
