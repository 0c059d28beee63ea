/*
 * Fetches the smart news feed over HTTP and turns its JSON into NewsItem objects. fetchNews posts
 * the work to the handler from ThreadUtils.getWorkHandler(), builds a signed query whose paging
 * values come from NewsCounters for load_more and are zeros otherwise, sends it with a User-Agent
 * describing the device, and passes the parsed items to the callback. parseNews writes the item
 * count, largest id and largest seq back into NewsCounters, so each load_more continues from the
 * last successful parse.
 */
package com.news.smartfeed;

import android.content.Context;
import android.text.TextUtils;

import com.news.GifInfo;
import com.news.ImageInfo;
import com.news.NewsCallback;
import com.news.NewsCounters;
import com.news.NewsItem;
import com.news.VideoInfo;
import com.xinmei.adsdk.util.DeviceUtils;
import com.xinmei.adsdk.util.NetRequest;
import com.xinmei.adsdk.util.ThreadUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SmartFeedClient {
   private Context context;

   /**
    * Builds a space-separated string shaped like Name/10 (duid/appKey) Country/c Language/l
    * System/Android Version/v Screen/s, with the duid lowercased as in the sign and the same
    * constant 10 that the sign sends as app_version.
    */
   private static String userAgent(Context context) {
      StringBuffer userAgent = new StringBuffer();
      userAgent.append(DeviceUtils.getAppName(context) + "/" + 10 + " ");
      userAgent.append("(" + DeviceUtils.getDuid(context).toLowerCase() + "/" + DeviceUtils.getAppKey(context) + ") ");
      userAgent.append("Country/" + DeviceUtils.getCountry(context) + " ");
      String language = DeviceUtils.getLanguage();
      userAgent.append("Language/" + language + " ");
      userAgent.append("System/Android Version/" + DeviceUtils.getOsVersion(context) + " ");
      userAgent.append("Screen/" + DeviceUtils.getScreenSize());
      return userAgent.toString();
   }

   public SmartFeedClient(Context context) {
      this.context = context;
   }

   /**
    * Returns at once; the request, parsing and callback all run on the work handler's thread.
    */
   public final void fetchNews(final String type, final NewsCallback callback) {
      ThreadUtils.getWorkHandler().post(new Runnable() {
         @Override
         public final void run() {
            try {
               StringBuffer query = new StringBuffer();
               // The hashed text concatenates keys and values without separators: for app key K
               // and duid ABC it is app_keyKapp_version10duidabc.
               query.append("sign=" + DeviceUtils.hash("app_key" + DeviceUtils.getAppKey(SmartFeedClient.this.context) + "app_version" + 10 + "duid" + DeviceUtils.getDuid(SmartFeedClient.this.context).toLowerCase()));
               query.append("&from=4");
               // Only the exact string load_more reuses NewsCounters; any other type, null
               // included, sends zeros. Example: after a parse of 20 items with largest seq 900
               // and largest id 5000, load_more sends
               // count=20&isRefresh=0&min_seq=900&lastId=5000.
               if("load_more".equals(type)) {
                  query.append("&count=" + NewsCounters.count);
                  query.append("&isRefresh=" + 0 + "&min_seq=" + NewsCounters.minSeq + "&lastId=" + NewsCounters.lastId);
               } else {
                  query.append("&count=" + 0);
                  query.append("&isRefresh=" + 0 + "&min_seq=" + 0 + "&lastId=" + 0);
               }

               // The feed's host is a setting (system property news.feed.host), pointing at this
               // machine unless set.
               NetRequest request = NetRequest.create(System.getProperty("news.feed.host", "http://127.0.0.1:8089") + "/v1/push_news/smart_feed?" + query.toString());
               request.setHeader("User-Agent", SmartFeedClient.userAgent(SmartFeedClient.this.context));
               // Only HTTP 200 with a non-empty body goes on to parsing; every other case reports
               // the same failure text.
               if(request.getCode() == HttpURLConnection.HTTP_OK) {
                  String responseString = request.getBody();
                  if(!TextUtils.isEmpty(responseString)) {
                     // parseNews returns null on bad JSON, so size() throws and the catch reports
                     // failure; an empty list, as when data or news_list is missing, fails too.
                     List newsItems = SmartFeedClient.this.parseNews(responseString);
                     if(newsItems.size() > 0) {
                        callback.onSuccess(newsItems);
                     } else {
                        callback.onFailure("load news failed");
                     }
                  } else {
                     callback.onFailure("load news failed");
                  }
               } else {
                  callback.onFailure("load news failed");
               }
            } catch (Exception e) {
               callback.onFailure("load news failed");
            }

         }
      });
   }

   // Returns null when the response cannot be parsed; updates the paging counters on success.
   private static List<NewsItem> parseNews(String response) {
      try {
         ArrayList newsItems = new ArrayList();
         JSONObject root = new JSONObject(response);
         // Without data or a non-empty news_list the list comes back empty and NewsCounters keep
         // their previous values.
         JSONObject data = root.optJSONObject("data");
         if(data != null) {
            JSONArray newsList = data.optJSONArray("news_list");
            if(newsList != null && newsList.length() > 0) {
               // Both maxima start at 0, so only positive ids and seqs raise them; e.g. ids 17,
               // 42, 30 leave maxId at 42.
               long maxSeq = 0L;
               long maxId = 0L;

               for(int i = 0; i < newsList.length(); ++i) {
                  JSONObject obj = newsList.optJSONObject(i);
                  // Elements that are not objects are skipped and not counted.
                  if(obj != null) {
                     NewsItem newsItem = new NewsItem();
                     newsItem.setTitle(obj.optString("title"));
                     newsItem.setCategory(obj.optString("category"));
                     newsItem.setCreateTime(obj.optString("create_time"));
                     newsItem.setMediaType(obj.optString("media_type"));
                     newsItem.setSourceName(obj.optString("source_name"));
                     newsItem.setListStyle(obj.optString("list_style"));
                     newsItem.setUrl(obj.optString("url"));
                     newsItem.setCountry(obj.optString("country"));
                     newsItem.setLanguage(obj.optString("language"));
                     String id = obj.optString("id");
                     newsItem.setId(id);
                     // A missing or non-numeric id makes Long.valueOf throw; the catch spans the
                     // whole parse, so one bad id yields null for the entire response.
                     if(Long.valueOf(id).longValue() > maxId) {
                        maxId = Long.valueOf(id).longValue();
                     }

                     long seq = obj.optLong("seq");
                     newsItem.setSeq(seq);
                     if(seq > maxSeq) {
                        maxSeq = seq;
                     }

                     JSONArray iconUrls = obj.optJSONArray("icon_urls");
                     ArrayList images;
                     int j;
                     if(iconUrls != null && iconUrls.length() > 0) {
                        images = new ArrayList();

                        for(j = 0; j < iconUrls.length(); ++j) {
                           images.add(iconUrls.getString(j));
                        }

                        newsItem.setIconUrls(images);
                     }

                     // getJSONObject throws if an element is not an object, which likewise fails
                     // the whole parse.
                     JSONArray image = obj.optJSONArray("images");
                     if(image != null && image.length() > 0) {
                        images = new ArrayList();

                        for(j = 0; j < image.length(); ++j) {
                           JSONObject imageJson = image.getJSONObject(j);
                           ImageInfo imageInfo = new ImageInfo();
                           imageInfo.setWidth(imageJson.optInt("width"));
                           imageInfo.setHeight(imageJson.optInt("height"));
                           imageInfo.setDisplayHeight(imageJson.optInt("display_height"));
                           imageInfo.setUrl(imageJson.optString("url"));
                           images.add(imageInfo);
                        }

                        newsItem.setImages(images);
                     }

                     JSONObject videoJson = obj.optJSONObject("video");
                     if(videoJson != null) {
                        VideoInfo videoInfo = new VideoInfo();
                        videoInfo.setUrl(videoJson.optString("url"));
                        videoInfo.setWidth(videoJson.optInt("width"));
                        videoInfo.setHeight(videoJson.optInt("height"));
                        videoInfo.setDuration(videoJson.optInt("duration"));
                        videoInfo.setSource(videoJson.optString("source"));
                        videoInfo.setAutoPlay(videoJson.optInt("autoPlay"));
                        newsItem.setVideo(videoInfo);
                     }

                     JSONObject gifJson = obj.optJSONObject("gif");
                     if(gifJson != null) {
                        GifInfo gifInfo = new GifInfo();
                        gifInfo.setHeight(gifJson.optInt("height"));
                        gifInfo.setWidth(gifJson.optInt("width"));
                        gifInfo.setUrl(gifJson.optString("url"));
                        newsItem.setGif(gifInfo);
                     }

                     newsItems.add(newsItem);
                  }
               }

               // Written only after a non-empty news_list: count is the number of items kept and
               // minSeq receives the largest seq, e.g. seqs 5, 9, 7 give 9.
               NewsCounters.count = newsItems.size();
               NewsCounters.lastId = maxId;
               NewsCounters.minSeq = maxSeq;
            }
         }

         // May be empty; fetchNews treats an empty list as failure.
         return newsItems;
      } catch (Exception ex) {
         return null;
      }
   }
}
