// Stand-in for the Pangle SDK interstitial ad (com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd).
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.init.PAGAdLoader;

import java.util.Map;

/**
 * An ad shows once: show posts onAdShowed, onAdClicked and onAdDismissed in that order to the
 * listener set at the time each one runs; a second show does nothing.
 */
public final class PAGInterstitialAd {
    private final Map<String, Object> mediaExtraInfo;
    private PAGInterstitialAdInteractionListener listener;
    private boolean shown;

    private PAGInterstitialAd(Map<String, Object> mediaExtraInfo) {
        this.mediaExtraInfo = mediaExtraInfo;
    }

    public static void loadAd(String placementId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        PAGAdLoader.load(placementId, new PAGAdLoader.Result() {
            @Override
            public void loaded(Context context, Map<String, Object> mediaExtraInfo) {
                listener.onAdLoaded(new PAGInterstitialAd(mediaExtraInfo));
            }

            @Override
            public void failed(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    public Map<String, Object> getMediaExtraInfo() {
        return mediaExtraInfo;
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void win(Double price) {
        PAGAdLoader.log("interstitial win at " + price);
    }

    /**
     * The activity is ignored and nothing is drawn. The Pangle SDK reports clicks and dismissal
     * only when the user acts, but this stub posts all three callbacks at once.
     */
    public void show(Activity activity) {
        if (shown) {
            PAGAdLoader.log("interstitial already shown");
            return;
        }
        shown = true;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (listener != null) listener.onAdShowed();
        });
        main.post(() -> {
            if (listener != null) listener.onAdClicked();
        });
        main.post(() -> {
            if (listener != null) listener.onAdDismissed();
        });
    }
}
