// Stand-in for Google User Messaging Platform's UserMessagingPlatform (com.google.android.ump): entry point to the consent state and forms.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** Shows the consent form only when the last update found consent required and not yet given. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation consentInformation = getConsentInformation(activity);
        if (consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            listener.onConsentFormDismissed(null);
            return;
        }
        ConsentForm.show(activity, consentInformation, listener);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation consentInformation = getConsentInformation(activity);
        if (consentInformation.getPrivacyOptionsRequirementStatus()
            != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(
                new FormError(FormError.INVALID_OPERATION, "Privacy options form is not required.")
            );
            return;
        }
        ConsentForm.show(activity, consentInformation, listener);
    }
}
