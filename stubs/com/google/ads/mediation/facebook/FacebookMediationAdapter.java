// Stands in for the Google Mobile Ads mediation adapter for Meta Audience Network (com.google.ads.mediation:facebook).
package com.google.ads.mediation.facebook;

public class FacebookMediationAdapter {
    // Not a compile-time constant, so reading it loads this class as reading the real adapter's would.
    public static final String TAG = FacebookMediationAdapter.class.getSimpleName();
}
