// Stand-in for the Xinmei ad SDK's config (com.xinmei.adsdk.config.SdkConfig), not served by any registry.
package com.xinmei.adsdk.config;

public class SdkConfig {
    /**
     * Which news source the SDK's remote config selects: 1 for the third-party client first,
     * anything else for the smart feed. Set with the system property xinmei.news_source_type.
     */
    public static int getNewsSourceType() {
        return Integer.getInteger("xinmei.news_source_type", 0);
    }
}
