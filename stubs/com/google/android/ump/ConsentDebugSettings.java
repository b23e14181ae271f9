// Stand-in for Google User Messaging Platform's ConsentDebugSettings (com.google.android.ump): a debug geography for consent requests.
package com.google.android.ump;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ConsentDebugSettings {
    public static final class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
        public static final int DEBUG_GEOGRAPHY_NOT_EEA = 2;

        private DebugGeography() {
        }
    }

    private final int debugGeography;
    private final boolean applies;

    private ConsentDebugSettings(int debugGeography, boolean applies) {
        this.debugGeography = debugGeography;
        this.applies = applies;
    }

    /** The debug geography in force: it applies when testing is forced or the app is debuggable. */
    int getEffectiveGeography() {
        return applies ? debugGeography : DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    }

    public static class Builder {
        private final boolean debuggableApp;
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        private boolean forceTesting;

        public Builder(Context context) {
            debuggableApp = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder setForceTesting(boolean forceTesting) {
            this.forceTesting = forceTesting;
            return this;
        }

        public ConsentDebugSettings build() {
            // The stub also applies the debug geography whenever the app is debuggable, while real
            // UMP applies it only on test devices, named by hashed device id, and emulators.
            return new ConsentDebugSettings(debugGeography, forceTesting || debuggableApp);
        }
    }
}
