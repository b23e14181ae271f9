// Stand-in for the Pangle SDK's ad server: the shared load step of the banner, interstitial and rewarded stand-ins.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers a load on the main looper after a post. Placement "nofill" gets no ad; any other
 * placement fills with a price derived from its id: the number after its last '_' when there is
 * one (e.g. "c2s_banner_2.5" bids 2.5), else a stable value between 0.50 and 5.49.
 */
public final class PAGAdLoader {
    public static final int ERROR_NOT_INITIALIZED = 1001;
    public static final int ERROR_NO_PLACEMENT = 40006;
    public static final int ERROR_NO_FILL = 20001;
    public static final String NO_FILL_PLACEMENT = "nofill";

    private PAGAdLoader() {
    }

    public interface Result {
        void loaded(Context context, Map<String, Object> mediaExtraInfo);

        void failed(int code, String message);
    }

    public static void load(String placementId, Result result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            log("load " + placementId);
            if (!PAGSdk.isInitSuccess()) {
                result.failed(ERROR_NOT_INITIALIZED, "Pangle SDK is not initialized");
            } else if (placementId == null || placementId.isEmpty()) {
                result.failed(ERROR_NO_PLACEMENT, "placement id is empty");
            } else if (NO_FILL_PLACEMENT.equals(placementId)) {
                result.failed(ERROR_NO_FILL, "no ad to fill for placement " + placementId);
            } else {
                Map<String, Object> extraInfo = new HashMap<>();
                extraInfo.put("price", priceFor(placementId));
                result.loaded(PAGSdk.applicationContext, extraInfo);
            }
        });
    }

    public static void log(String message) {
        if (PAGSdk.debugLog) Log.d("PAGSdk", message);
    }

    private static double priceFor(String placementId) {
        int cut = placementId.lastIndexOf('_');
        if (cut >= 0) {
            try {
                double price = Double.parseDouble(placementId.substring(cut + 1));
                if (price > 0 && !Double.isInfinite(price)) return price;
            } catch (NumberFormatException ignored) {
                // no price in the id: fall through to the derived one
            }
        }
        return 0.5 + Math.floorMod(placementId.hashCode(), 500) / 100.0;
    }
}
