/*
 * Runs one news fetch on an AsyncTask worker thread and turns the loader's callback into a
 * LoadResult. loadNews starts the request as "refresh" or "load_more", then blocks on a latch of
 * count one until onSuccess or onFailure counts it down, so the asynchronous callback looks
 * synchronous to doInBackground. onSuccess maps each NewsItem to a News whose NewsMedia is chosen
 * by the item's media type, dropping items that throw. On success newsList is set, on failure
 * errorMessage; an interrupted wait also fills errorMessage.
 */
package com.qihoo.safe.clonemaster.news;

import android.os.AsyncTask;
import android.support.annotation.WorkerThread;

import com.news.GifInfo;
import com.news.ImageInfo;
import com.news.NewsCallback;
import com.news.NewsItem;
import com.news.NewsLoader;
import com.news.VideoInfo;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class NewsLoadTask extends AsyncTask<Boolean, Object, NewsLoadTask.LoadResult> {
    private static final String TAG = NewsLoadTask.class.getSimpleName();
    private final NewsLoader newsApi;

    /**
     * Written by the callback and read after the latch opens; countDown before a returning await
     * makes those writes visible to the worker thread.
     */
    public static class LoadResult {
        public List<News> newsList;
        public String errorMessage;
    }

    public NewsLoadTask(NewsLoader newsApi) {
        this.newsApi = newsApi;
    }

    @Override
    protected LoadResult doInBackground(Boolean... params) {
        return loadNews(params);
    }

    @WorkerThread
    protected LoadResult loadNews(Boolean... params) {
        // Only the first parameter counts: execute(true) loads more, while no arguments, a null
        // array or false refresh.
        boolean loadMore = params != null && params.length > 0 && params[0];

        // The await below has no timeout, so the worker waits until a callback counts down or the
        // thread is interrupted.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final LoadResult loadResult = new LoadResult();
        // If the loader calls back synchronously, countDown runs before await, and await then
        // returns at once.
        newsApi.loadNews(loadMore ? "load_more" : "refresh", new NewsCallback() {
                    @Override
                    public void onSuccess(List<NewsItem> list) {
                        Logger.d(TAG, "loadNews success: %s", list);
                        List<News> newses = new ArrayList<News>();
                        for (NewsItem newsItem : list) {
                            // Per-item try: an item that throws is logged and dropped, and the
                            // rest still load.
                            try {
                                News news = null;
                                NewsMedia newsMedia = null;

                                String mediaType = newsItem.getMediaType();
                                // For "gif" items, a URL ending in .mp4 becomes VIDEO and any
                                // other URL becomes GIF; a null URL leaves newsMedia null for the
                                // fallback below.
                                if ("gif".equals(mediaType) && newsItem.getGif() != null) {// animated gif
                                    GifInfo gifInfo = newsItem.getGif();
                                    String gifUrl = gifInfo.getUrl();
                                    if (gifUrl != null) {
                                        // Case-sensitive: "clip.mp4" becomes VIDEO, with images
                                        // [one without URL, a.jpg] giving preview a.jpg;
                                        // "clip.MP4" stays GIF.
                                        if (gifUrl.endsWith(".mp4")) {
                                            ImageInfo previewImageInfo = firstImageWithUrl(newsItem);
                                            if (previewImageInfo != null) {
                                                newsMedia = new NewsMedia(NewsMedia.MediaType.VIDEO, gifInfo.getUrl(), previewImageInfo.getUrl(), gifInfo.getWidth(), gifInfo.getHeight());
                                            } else {
                                                // With no preview image, the four-argument
                                                // constructor reuses the video URL as previewUrl.
                                                newsMedia = new NewsMedia(NewsMedia.MediaType.VIDEO, gifInfo.getUrl(), gifInfo.getWidth(), gifInfo.getHeight());
                                            }
                                        } else {
                                            newsMedia = new NewsMedia(NewsMedia.MediaType.GIF, gifInfo.getUrl(), gifInfo.getWidth(), gifInfo.getHeight());
                                        }
                                    }
                                } else if ("video".equals(mediaType) && newsItem.getVideo() != null) {// video
                                    // "video" items need a non-null URL and pick a preview exactly
                                    // as the .mp4 GIF case does.
                                    VideoInfo videoInfo = newsItem.getVideo();
                                    if (videoInfo.getUrl() != null) {
                                        ImageInfo previewImageInfo = firstImageWithUrl(newsItem);
                                        if (previewImageInfo != null) {
                                            newsMedia = new NewsMedia(NewsMedia.MediaType.VIDEO, videoInfo.getUrl(), previewImageInfo.getUrl(), videoInfo.getWidth(), videoInfo.getHeight());
                                        } else {
                                            newsMedia = new NewsMedia(NewsMedia.MediaType.VIDEO, videoInfo.getUrl(), videoInfo.getWidth(), videoInfo.getHeight());
                                        }
                                    }
                                } else if ("normal".equals(mediaType)) {// image
                                    // "normal" items use the first image that has a URL; if none
                                    // has one, the item gets no media.
                                    ImageInfo imageInfo = firstImageWithUrl(newsItem);
                                    if (imageInfo != null) {
                                        newsMedia = new NewsMedia(NewsMedia.MediaType.IMAGE, imageInfo.getUrl(), imageInfo.getWidth(), imageInfo.getHeight());
                                    }
                                }

                                // Any other media type, a null URL or a missing image ends here as
                                // NO_MEDIA with size 0x0, so News.media is never null.
                                if (newsMedia == null) {
                                    newsMedia = new NewsMedia(NewsMedia.MediaType.NO_MEDIA, null, 0, 0);
                                }
                                news = new News(newsItem.getTitle(), newsItem.getSourceName(), newsItem.getUrl(), newsMedia);
                                newses.add(news);
                            } catch (Exception e) {
                                Logger.e(TAG, "handle news failed", e);
                            }
                        }// for (NewsItem newsItem : list)
                        // Set even when every item was dropped; an empty list still counts as
                        // success, with errorMessage left null.
                        loadResult.newsList = newses;
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        Logger.e(TAG, "loadNews failed: %s", errMsg);
                        // newsList stays null on failure, so callers can tell the two outcomes
                        // apart.
                        loadResult.errorMessage = errMsg;
                        countDownLatch.countDown();
                    }
                }
        );

        Logger.d(TAG, "+loadNews, append? %b", loadMore);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Logger.e(TAG, "await failed", e);
            // Interruption is reported like a loader failure, using the exception text as the
            // message.
            loadResult.errorMessage = e.toString();
        }
        Logger.d(TAG, "-loadNews, newses: %s", loadResult);
        return loadResult;
    }

    // first image of the item that has a URL
    private static ImageInfo firstImageWithUrl(NewsItem newsItem) {
        // A null item or null image list yields null, as does a list in which no image has a URL.
        List<ImageInfo> imageInfoList = newsItem == null ? null : newsItem.getImages();
        if (imageInfoList != null) {
            for (ImageInfo imageInfo : imageInfoList) {
                if (imageInfo.getUrl() != null) {
                    return imageInfo;
                }
            }
        }
        return null;
    }
}
