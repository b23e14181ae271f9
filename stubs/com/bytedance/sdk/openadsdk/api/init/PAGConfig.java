// Stand-in for the Pangle SDK configuration (com.bytedance.sdk.openadsdk.api.init.PAGConfig): app id, debug log and the consent flags.
package com.bytedance.sdk.openadsdk.api.init;

/**
 * Consent flags are ints: 1 yes, 0 no, -1 not set. The static setters change the SDK's flags at any
 * time; a config's flags reach them when PAGSdk.init runs. The static getters read the flags the SDK
 * holds now.
 */
public final class PAGConfig {
    public static final int NOT_SET = -1;

    private static volatile int gdprConsent = NOT_SET;
    private static volatile int doNotSell = NOT_SET;
    private static volatile int childDirected = NOT_SET;

    final String appId;
    final boolean debugLog;
    final boolean supportMultiProcess;
    private final int configGdprConsent;
    private final int configDoNotSell;
    private final int configChildDirected;

    private PAGConfig(Builder builder) {
        appId = builder.appId;
        debugLog = builder.debugLog;
        supportMultiProcess = builder.supportMultiProcess;
        configGdprConsent = builder.gdprConsent;
        configDoNotSell = builder.doNotSell;
        configChildDirected = builder.childDirected;
    }

    void applyConsent() {
        gdprConsent = configGdprConsent;
        doNotSell = configDoNotSell;
        childDirected = configChildDirected;
    }

    public static void setGDPRConsent(int value) {
        gdprConsent = value;
    }

    public static void setDoNotSell(int value) {
        doNotSell = value;
    }

    public static void setChildDirected(int value) {
        childDirected = value;
    }

    public static int getGDPRConsent() {
        return gdprConsent;
    }

    public static int getDoNotSell() {
        return doNotSell;
    }

    public static int getChildDirected() {
        return childDirected;
    }

    public static final class Builder {
        private String appId;
        private boolean debugLog;
        private boolean supportMultiProcess;
        private int gdprConsent = NOT_SET;
        private int doNotSell = NOT_SET;
        private int childDirected = NOT_SET;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            this.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public Builder setGDPRConsent(int value) {
            gdprConsent = value;
            return this;
        }

        public Builder setDoNotSell(int value) {
            doNotSell = value;
            return this;
        }

        public Builder setChildDirected(int value) {
            childDirected = value;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
