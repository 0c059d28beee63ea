/*
 * Routes news requests between two clients chosen by SdkConfig.getNewsSourceType(); the smart feed
 * client is always built and serves as both the fallback and the default path.
 */
package com.news;

import android.content.Context;

import com.news.smartfeed.SmartFeedClient;
import com.news.thirdparty.ThirdPartyNewsClient;
import com.xinmei.adsdk.config.SdkConfig;

import java.util.List;

public class NewsLoader {
   private ThirdPartyNewsClient thirdPartyClient;
   private SmartFeedClient smartFeedClient;

   public NewsLoader(Context context) {
      // Built only when the type is 1 here; if it changes to 1 later, loadNews sees null and uses
      // the smart feed.
      if(SdkConfig.getNewsSourceType() == 1) {
         this.thirdPartyClient = new ThirdPartyNewsClient(context);
      }

      this.smartFeedClient = new SmartFeedClient(context);
   }

   // Tries the third-party client first when enabled and falls back to the smart feed on failure.
   public void loadNews(final String type, final NewsCallback callback) {
      if(SdkConfig.getNewsSourceType() == 1 && this.thirdPartyClient != null) {
         this.thirdPartyClient.fetchNews(type, new NewsCallback() {
            @Override
            public final void onSuccess(List<NewsItem> newsItems) {
               callback.onSuccess(newsItems);
            }

            @Override
            public final void onFailure(String info) {
               // The third-party message is dropped; the caller sees only the smart feed's
               // outcome.
               NewsLoader.this.smartFeedClient.fetchNews(type, callback);
            }
         });
      } else {
         this.smartFeedClient.fetchNews(type, callback);
      }
   }
}
