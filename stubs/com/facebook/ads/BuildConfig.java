// Stands in for the BuildConfig of Meta's Audience Network SDK (com.facebook.android:audience-network-sdk).
package com.facebook.ads;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "6.18.0";
}
