// Stand-in for Google User Messaging Platform's ConsentInformation (com.google.android.ump): the user's consent state, kept in shared preferences, and the IAB TCF values a CMP writes into the app's default shared preferences.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED, NOT_REQUIRED }

    /**
     * Real UMP gives consent status as public int constants through a public getConsentStatus;
     * this stub keeps it as a package-private enum.
     */
    enum ConsentStatus { UNKNOWN, REQUIRED, NOT_REQUIRED, OBTAINED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final String IABTCF_TC_STRING = "IABTCF_TCString";
    static final String IABTCF_GDPR_APPLIES = "IABTCF_gdprApplies";
    static final String IABTCF_ADDTL_CONSENT = "IABTCF_AddtlConsent";
    static final String IABTCF_CMP_SDK_ID = "IABTCF_CmpSdkID";

    private static final String STATE_FILE = "com.google.android.ump.standin";
    private static final String KEY_CONSENT_STATUS = "consent_status";
    private static final String KEY_PRIVACY_OPTIONS = "privacy_options_requirement_status";
    private static final String KEY_UNDER_AGE = "tag_for_under_age_of_consent";

    /** The stand-in's vendor lists: TCF vendors 1..MAX_TCF_VENDOR_ID and Google ATP providers 1..MAX_AC_PROVIDER_ID. */
    private static final int MAX_TCF_VENDOR_ID = 1500;
    private static final int MAX_AC_PROVIDER_ID = 500;
    private static final int PURPOSE_COUNT = 11;

    private final Context context;
    private final SharedPreferences state;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
        this.state = this.context.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE);
    }

    public boolean canRequestAds() {
        ConsentStatus status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.valueOf(
            state.getString(KEY_PRIVACY_OPTIONS, PrivacyOptionsRequirementStatus.UNKNOWN.name())
        );
    }

    /** Answers on the main thread, as after a round trip: a form is required unless the geography is outside the EEA. */
    public void requestConsentInfoUpdate(
        Activity activity,
        ConsentRequestParameters params,
        OnConsentInfoUpdateSuccessListener onSuccess,
        OnConsentInfoUpdateFailureListener onFailure
    ) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (activity.isFinishing() || activity.isDestroyed()) {
            mainHandler.post(() -> onFailure.onConsentInfoUpdateFailure(
                new FormError(FormError.INVALID_OPERATION, "The activity is no longer available.")
            ));
            return;
        }
        // Real UMP learns from its server whether consent is required for the device's location;
        // this stub decides locally and treats every case as inside the EEA, no debug settings
        // included, except a debug geography outside it.
        boolean outsideEea = params.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA;
        boolean underAge = params.isTagForUnderAgeOfConsent();
        mainHandler.post(() -> {
            SharedPreferences.Editor editor = state.edit().putBoolean(KEY_UNDER_AGE, underAge);
            if (outsideEea) {
                editor.putString(KEY_PRIVACY_OPTIONS, PrivacyOptionsRequirementStatus.NOT_REQUIRED.name())
                    .putString(KEY_CONSENT_STATUS, ConsentStatus.NOT_REQUIRED.name());
                defaultPreferences().edit().putInt(IABTCF_GDPR_APPLIES, 0).apply();
            } else {
                editor.putString(KEY_PRIVACY_OPTIONS, PrivacyOptionsRequirementStatus.REQUIRED.name());
                if (getConsentStatus() != ConsentStatus.OBTAINED) {
                    editor.putString(KEY_CONSENT_STATUS, ConsentStatus.REQUIRED.name());
                }
            }
            editor.apply();
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public void reset() {
        state.edit().clear().apply();
        defaultPreferences().edit()
            .remove(IABTCF_TC_STRING)
            .remove(IABTCF_GDPR_APPLIES)
            .remove(IABTCF_ADDTL_CONSENT)
            .remove(IABTCF_CMP_SDK_ID)
            .apply();
    }

    ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(state.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    /** Accept grants every purpose (bar personalised ads for a user under the age of consent) and every vendor; reject grants none. */
    void recordChoice(boolean accepted) {
        SortedSet<Integer> purposeConsents = new TreeSet<>();
        SortedSet<Integer> purposeLegitimateInterests = new TreeSet<>();
        SortedSet<Integer> vendors = new TreeSet<>();
        StringBuilder acProviders = new StringBuilder();
        if (accepted) {
            for (int purpose = 1; purpose <= PURPOSE_COUNT; purpose++) {
                purposeConsents.add(purpose);
                if (purpose == 2 || purpose >= 7) {
                    purposeLegitimateInterests.add(purpose);
                }
            }
            if (state.getBoolean(KEY_UNDER_AGE, false)) {
                purposeConsents.remove(3);
                purposeConsents.remove(4);
            }
            for (int vendor = 1; vendor <= MAX_TCF_VENDOR_ID; vendor++) {
                vendors.add(vendor);
            }
        }
        for (int provider = 1; provider <= MAX_AC_PROVIDER_ID; provider++) {
            acProviders.append(provider == 1 ? "" : ".").append(provider);
        }
        // Real UMP encodes purposes and vendors from the publisher's configured vendor list and
        // the user's choices; here accept grants fixed ranges and the form offers no per-purpose
        // or per-vendor choice.
        String tcString = TCStringEncoder.encode(
            System.currentTimeMillis(),
            Locale.getDefault().getLanguage(),
            purposeConsents,
            purposeLegitimateInterests,
            vendors,
            vendors
        );
        String additionalConsent = accepted ? "2~" + acProviders + "~dv." : "2~~dv." + acProviders;
        state.edit().putString(KEY_CONSENT_STATUS, ConsentStatus.OBTAINED.name()).apply();
        defaultPreferences().edit()
            .putInt(IABTCF_CMP_SDK_ID, TCStringEncoder.CMP_ID)
            .putString(IABTCF_TC_STRING, tcString)
            .putInt(IABTCF_GDPR_APPLIES, 1)
            .putString(IABTCF_ADDTL_CONSENT, additionalConsent)
            .apply();
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences defaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
