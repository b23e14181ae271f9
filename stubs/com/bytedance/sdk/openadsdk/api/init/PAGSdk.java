// Stand-in for the Pangle SDK entry point (com.bytedance.sdk.openadsdk.api.init.PAGSdk): starts the SDK after a post on the main looper.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PAGSdk {
    public static final int INIT_ERROR_NO_APP_ID = 4000;

    private static volatile boolean initSuccess;
    static volatile Context applicationContext;
    static volatile boolean debugLog;

    private PAGSdk() {
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    /**
     * Applies the config's consent flags at once, then answers on the main looper: success when the
     * config names an app id, fail otherwise.
     */
    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (config == null || config.appId == null || config.appId.trim().isEmpty()) {
            main.post(() -> callback.fail(INIT_ERROR_NO_APP_ID, "app id is missing"));
            return;
        }
        config.applyConsent();
        applicationContext = context.getApplicationContext();
        debugLog = config.debugLog;
        main.post(() -> {
            initSuccess = true;
            callback.success();
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }
}
