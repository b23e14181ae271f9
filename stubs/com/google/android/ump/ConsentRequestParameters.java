// Stand-in for Google User Messaging Platform's ConsentRequestParameters (com.google.android.ump): what a consent info update is asked with.
package com.google.android.ump;

public class ConsentRequestParameters {
    private final boolean tagForUnderAgeOfConsent;
    private final ConsentDebugSettings consentDebugSettings;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent, ConsentDebugSettings consentDebugSettings) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
        this.consentDebugSettings = consentDebugSettings;
    }

    /**
     * In this stub the getter is package-private, so only classes in this package can read the
     * flag, unlike the published library, where isTagForUnderAgeOfConsent is public.
     */
    boolean isTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    int getDebugGeography() {
        return consentDebugSettings == null
            ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
            : consentDebugSettings.getEffectiveGeography();
    }

    public static class Builder {
        private boolean tagForUnderAgeOfConsent;
        private ConsentDebugSettings consentDebugSettings;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings consentDebugSettings) {
            this.consentDebugSettings = consentDebugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(tagForUnderAgeOfConsent, consentDebugSettings);
        }
    }
}
