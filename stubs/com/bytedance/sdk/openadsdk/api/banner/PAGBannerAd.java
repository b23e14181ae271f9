// Stand-in for the Pangle SDK banner ad (com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd): a plain TextView "Pangle ad".
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.init.PAGAdLoader;

import java.util.Map;

/**
 * The banner reports onAdShowed the first time its view is attached to a window and onAdClicked on
 * each click of the view; it has no close button, so it never reports onAdDismissed.
 */
public final class PAGBannerAd {
    private final TextView bannerView;
    private final Map<String, Object> mediaExtraInfo;
    private PAGBannerAdInteractionListener listener;
    private boolean showed;
    private boolean destroyed;

    private PAGBannerAd(Context context, PAGBannerSize size, Map<String, Object> mediaExtraInfo) {
        this.mediaExtraInfo = mediaExtraInfo;
        float density = context.getResources().getDisplayMetrics().density;
        bannerView = new TextView(context);
        bannerView.setText("Pangle ad");
        bannerView.setGravity(Gravity.CENTER);
        bannerView.setBackgroundColor(Color.LTGRAY);
        bannerView.setMinimumWidth(Math.round(size.getWidth() * density));
        bannerView.setMinimumHeight(Math.round(size.getHeight() * density));
        bannerView.setOnClickListener(view -> {
            if (listener != null && !destroyed) listener.onAdClicked();
        });
        bannerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (showed || destroyed) return;
                showed = true;
                if (listener != null) listener.onAdShowed();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    public static void loadAd(String placementId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        PAGAdLoader.load(placementId, new PAGAdLoader.Result() {
            @Override
            public void loaded(Context context, Map<String, Object> mediaExtraInfo) {
                listener.onAdLoaded(new PAGBannerAd(context, request.getAdSize(), mediaExtraInfo));
            }

            @Override
            public void failed(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    public View getBannerView() {
        return bannerView;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return mediaExtraInfo;
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Here win only logs the price, whereas in the Pangle SDK it reports the winning bid price for
     * client bidding.
     */
    public void win(Double price) {
        PAGAdLoader.log("banner win at " + price);
    }

    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        if (bannerView.getParent() instanceof ViewGroup) ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        listener = null;
    }
}
