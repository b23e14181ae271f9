package com.drabenex.xmediator.mediation.pangle;

/**
 * The Pangle adapter's build constants; the debugging suite reads VERSION_NAME to show the adapter as present.
 */
public final class BuildConfig {
  public static final String VERSION_NAME = "6.4.0.6.0";
}
