// Stand-in for Google User Messaging Platform's consent form (com.google.android.ump): a plain dialog with accept / reject buttons.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

final class ConsentForm {
    private ConsentForm() {
    }

    static void show(
        Activity activity,
        ConsentInformation consentInformation,
        UserMessagingPlatform.OnConsentFormDismissedListener listener
    ) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            listener.onConsentFormDismissed(
                new FormError(FormError.INVALID_OPERATION, "The activity is no longer available.")
            );
            return;
        }
        boolean[] chosen = {false};
        // A local two-button dialog stands in for the form that real UMP loads from the server and
        // shows in a web view.
        new AlertDialog.Builder(activity)
            .setTitle("Your privacy choices")
            .setMessage("This app and its partners would like to use your data to show and measure "
                + "personalised ads. You can change your choice at any time in the privacy settings.")
            .setPositiveButton("Accept", (dialog, which) -> {
                consentInformation.recordChoice(true);
                chosen[0] = true;
            })
            .setNegativeButton("Reject", (dialog, which) -> {
                consentInformation.recordChoice(false);
                chosen[0] = true;
            })
            .setCancelable(false)
            .setOnDismissListener(dialog -> listener.onConsentFormDismissed(
                chosen[0] ? null : new FormError(FormError.INTERNAL_ERROR, "The form was closed without a choice.")
            ))
            .show();
    }
}
