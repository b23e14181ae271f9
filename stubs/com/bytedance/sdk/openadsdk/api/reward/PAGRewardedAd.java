// Stand-in for the Pangle SDK rewarded ad (com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd).
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.init.PAGAdLoader;

import java.util.Map;

/**
 * An ad shows once: show posts onAdShowed, onAdClicked, onUserEarnedReward and onAdDismissed in
 * that order to the listener set at the time each one runs; a second show does nothing.
 */
public final class PAGRewardedAd {
    private final Map<String, Object> mediaExtraInfo;
    private PAGRewardedAdInteractionListener listener;
    private boolean shown;

    private PAGRewardedAd(Map<String, Object> mediaExtraInfo) {
        this.mediaExtraInfo = mediaExtraInfo;
    }

    public static void loadAd(String placementId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        PAGAdLoader.load(placementId, new PAGAdLoader.Result() {
            @Override
            public void loaded(Context context, Map<String, Object> mediaExtraInfo) {
                listener.onAdLoaded(new PAGRewardedAd(mediaExtraInfo));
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

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.listener = listener;
    }

    public void win(Double price) {
        PAGAdLoader.log("rewarded win at " + price);
    }

    /**
     * The activity is ignored and nothing is drawn. The Pangle SDK reports click, reward and
     * dismissal as the user acts, but this stub posts all four callbacks at once with a fixed
     * reward of 1 "reward".
     */
    public void show(Activity activity) {
        if (shown) {
            PAGAdLoader.log("rewarded already shown");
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
            if (listener != null) listener.onUserEarnedReward(new PAGRewardItem(1, "reward"));
        });
        main.post(() -> {
            if (listener != null) listener.onAdDismissed();
        });
    }
}
