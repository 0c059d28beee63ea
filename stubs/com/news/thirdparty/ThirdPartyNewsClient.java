// Stand-in for the third-party news SDK client (com.news.thirdparty.ThirdPartyNewsClient), whose service cannot be had.
package com.news.thirdparty;

import android.content.Context;

import com.news.NewsCallback;
import com.xinmei.adsdk.util.ThreadUtils;

/**
 * The third-party news service is not available here: every fetch reports a failure from the
 * work thread, as the service would when unreachable, so the loader falls back to the smart feed.
 */
public class ThirdPartyNewsClient {
    public ThirdPartyNewsClient(Context context) {
    }

    public void fetchNews(String type, final NewsCallback callback) {
        ThreadUtils.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure("third-party news service unavailable");
            }
        });
    }
}
