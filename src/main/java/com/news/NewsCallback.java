/*
 * Receives a news fetch's outcome: the parsed items, or a failure message.
 */
package com.news;

import java.util.List;

public interface NewsCallback {
   void onSuccess(List<NewsItem> newsItems);

   void onFailure(String info);
}
