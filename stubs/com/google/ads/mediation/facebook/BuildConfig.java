// Stands in for the BuildConfig of the Google Mobile Ads mediation adapter for Meta Audience Network.
package com.google.ads.mediation.facebook;

public final class BuildConfig {
    public static final String ADAPTER_VERSION = "6.18.0.0";
}
