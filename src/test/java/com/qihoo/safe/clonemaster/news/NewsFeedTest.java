/*
 * Tests the news feed from loader to rows. NewsLoadTask runs a NewsLoader against a local
 * SmartFeedServer whose address goes through the news.feed.host system property. The tests check
 * the parsed News items, their media kinds and the static NewsCounters paging state across refresh
 * and load-more. setUp zeroes the counters, and tearDown stops the server and clears both
 * properties, so each test starts from the same state. The last test takes rows from the home
 * grid's adapter by view type, then binds, taps and plays them.
 */
package com.qihoo.safe.clonemaster.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.news.NewsCounters;
import com.news.NewsLoader;
import com.news.server.SmartFeedServer;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.launcher.LauncherGridAdapter;
import com.qihoo.safe.clonemaster.launcher.LauncherGridFragment;

import im.ene.toro.widget.Container;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The news feed as the grid loads it: NewsLoadTask with a NewsLoader against the replacement
 * feed server (stubs/com/news/server), and the rows the grid's adapter makes for news.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    /**
     * Feed JSON read relative to the working directory; a refresh from it is expected to yield
     * five items.
     */
    private static final String FEED = "stubs/com/news/server/smart_feed.json";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SmartFeedServer server;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // NewsCounters are static and carry the paging position between loads, so they must be
        // zeroed before each test.
        NewsCounters.count = 0;
        NewsCounters.lastId = 0;
        NewsCounters.minSeq = 0;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("news.feed.host");
        System.clearProperty("xinmei.news_source_type");
    }

    /**
     * Port 0 lets the server pick a free port, which is then published in news.feed.host for the
     * loader.
     */
    private void serve(File data) throws Exception {
        server = new SmartFeedServer(data, 0);
        System.setProperty("news.feed.host", "http://127.0.0.1:" + server.getPort());
    }

    /**
     * Wraps a JSON array literal as data.news_list in a new temp file; for example "[]" becomes
     * {"data":{"news_list":[]}}.
     */
    private File data(String newsList) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), ("{\"data\":{\"news_list\":" + newsList + "}}").getBytes("UTF-8"));
        return file;
    }

    /**
     * more chooses load-more (true) or refresh (false); get waits at most 20 s and throws
     * TimeoutException after that.
     */
    private NewsLoadTask.LoadResult load(boolean more) throws Exception {
        return new NewsLoadTask(new NewsLoader(app)).execute(more).get(20, TimeUnit.SECONDS);
    }

    /**
     * Joins media types in list order with spaces, e.g. "IMAGE VIDEO"; trim removes the trailing
     * space.
     */
    private static String kinds(List<News> list) {
        StringBuilder kinds = new StringBuilder();
        for (News news : list) {
            kinds.append(news.media.type).append(' ');
        }
        return kinds.toString().trim();
    }

    @Test
    public void refreshYieldsNewsOfEachKind() throws Exception {
        serve(new File(FEED));
        NewsLoadTask.LoadResult result = load(false);

        assertNull(result.errorMessage);
        assertEquals("IMAGE GIF VIDEO VIDEO NO_MEDIA", kinds(result.newsList));
        News image = result.newsList.get(0);
        assertEquals("River city opens its new footbridge", image.title);
        assertEquals("Daily Local", image.source);
        assertEquals("http://127.0.0.1:8089/news/1001", image.contentUrl);
        assertEquals("http://127.0.0.1:8089/media/1001.jpg", image.media.contentUrl);
        assertEquals(640, image.media.width);
        assertEquals("http://127.0.0.1:8089/media/1002.gif", result.newsList.get(1).media.contentUrl);
        // A GIF sent as .mp4 plays as video, previewed by its first image.
        NewsMedia gifVideo = result.newsList.get(2).media;
        assertEquals("http://127.0.0.1:8089/media/1003.mp4", gifVideo.contentUrl);
        assertEquals("http://127.0.0.1:8089/media/1003.jpg", gifVideo.previewUrl);
        NewsMedia video = result.newsList.get(3).media;
        assertEquals("http://127.0.0.1:8089/media/1004.mp4", video.contentUrl);
        assertEquals("http://127.0.0.1:8089/media/1004.jpg", video.previewUrl);
        // Aspect ratio is width over height: 1280 / 720 ≈ 1.778.
        assertEquals(1280f / 720f, video.aspectRatio, 0.001f);
        // The text-only item has no media URL.
        assertNull(result.newsList.get(4).media.contentUrl);
    }

    @Test
    public void loadMoreSendsTheLastPageCountersUntilThePagesRunOut() throws Exception {
        serve(new File(FEED));
        load(false);
        // A refresh leaves the counters at count 5, lastId 1005 and minSeq 5 for the next
        // load-more to send.
        assertEquals(5, NewsCounters.count);
        assertEquals(1005L, NewsCounters.lastId);
        assertEquals(5L, NewsCounters.minSeq);

        // The second page holds two items and moves minSeq to 7.
        NewsLoadTask.LoadResult more = load(true);
        assertNull(more.errorMessage);
        assertEquals("IMAGE VIDEO", kinds(more.newsList));
        assertEquals("Ten quiet beaches for winter", more.newsList.get(0).title);
        // Without an image the video is its own preview.
        assertEquals(more.newsList.get(1).media.contentUrl, more.newsList.get(1).media.previewUrl);
        assertEquals(7L, NewsCounters.minSeq);

        // An empty page is a failure, and the counters stay.
        NewsLoadTask.LoadResult end = load(true);
        // The third load gets an empty page, so count and lastId stay at page two's 2 and 1007.
        assertNull(end.newsList);
        assertEquals("load news failed", end.errorMessage);
        assertEquals(2, NewsCounters.count);
        assertEquals(1007L, NewsCounters.lastId);
    }

    @Test
    public void serverErrorEmptyReplyAndUnreachableServerReportFailure() throws Exception {
        // A server pointed at a missing file, then no server at all, then a 200 reply with no body
        // each have to give the same failure message.
        serve(new File(tmp.getRoot(), "missing.json"));
        NewsLoadTask.LoadResult result = load(false);
        assertNull(result.newsList);
        assertEquals("load news failed", result.errorMessage);

        server.stop();
        // Clearing the field keeps tearDown from stopping it again, while news.feed.host still
        // names the closed port.
        server = null;
        assertEquals("load news failed", load(false).errorMessage);

        // status 200 with no body
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A response length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        empty.start();
        System.setProperty("news.feed.host", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            assertEquals("load news failed", load(false).errorMessage);
        } finally {
            // Stopped here because tearDown only stops the SmartFeedServer.
            empty.stop(0);
        }
    }

    @Test
    public void thirdPartySourceFallsBackToTheSmartFeed() throws Exception {
        // Source type "1" selects another news source, yet the result still comes from the smart
        // feed with all five items.
        System.setProperty("xinmei.news_source_type", "1");
        serve(new File(FEED));
        NewsLoadTask.LoadResult result = load(false);
        assertNull(result.errorMessage);
        assertEquals(5, result.newsList.size());
    }

    @Test
    public void parserSkipsNonObjectsAndFailsThePageOnABadId() throws Exception {
        // Two object items around a string and a number: the non-objects are skipped, leaving two
        // items.
        File file = data("[{\"id\":\"7\",\"seq\":3,\"media_type\":\"normal\",\"title\":\"a\"}, \"junk\", 42,"
                + " {\"id\":\"9\",\"seq\":2,\"media_type\":\"gif\",\"title\":\"b\"}]");
        serve(file);
        NewsLoadTask.LoadResult result = load(false);
        assertEquals(2, result.newsList.size());
        // A gif item without its gif object has no media.
        assertEquals("NO_MEDIA NO_MEDIA", kinds(result.newsList));
        // Counters from this page: count 2, lastId 9 and minSeq 3.
        assertEquals(2, NewsCounters.count);
        assertEquals(9L, NewsCounters.lastId);
        assertEquals(3L, NewsCounters.minSeq);

        // The id "x13" is not a number, so the whole page fails and the counters keep their
        // earlier 9 and 3.
        Files.write(file.toPath(), ("{\"data\":{\"news_list\":[{\"id\":\"12\",\"seq\":5},"
                + "{\"id\":\"x13\",\"seq\":6}]}}").getBytes("UTF-8"));
        result = load(false);
        assertNull(result.newsList);
        assertEquals("load news failed", result.errorMessage);
        assertEquals(9L, NewsCounters.lastId);
        assertEquals(3L, NewsCounters.minSeq);
    }

    @Test
    public void gridAdapterMakesAndBindsEachNewsRowAndATapOpensTheNews() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_launch", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LauncherGridFragment fragment = (LauncherGridFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.gridFragment);
        LauncherGridAdapter adapter = (LauncherGridAdapter) fragment.getAdapter();
        Container container = (Container) fragment.getRecyclerView();
        // the rows get the fragment's callback, as the adapter's bind hands it on
        OnNewsClickListener listener = (OnNewsClickListener) adapter.getCallback();
        // The empty loop body drains the queue, since each call removes one started intent; the
        // next intent checked is the one the tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what the home screen started on its own
        }

        News image = new News("Image", "Src", "http://127.0.0.1:8089/news/1",
                new NewsMedia(NewsMedia.MediaType.IMAGE, "http://127.0.0.1:8089/media/1.jpg", 4, 3));
        // The casts fix the view types used here: 6 an image row, 7 a video row, 8 an ad row and
        // Integer.MAX_VALUE the has-more footer.
        ImageNewsViewHolder imageRow = (ImageNewsViewHolder) adapter.onCreateViewHolder(container, 6);
        imageRow.bind(image, listener);
        assertEquals("Image", imageRow.title.getText().toString());
        assertEquals(View.VISIBLE, imageRow.thumbnail.getVisibility());
        // The tap goes through the listener and starts ACTION_VIEW on the news contentUrl.
        imageRow.itemView.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(image.contentUrl, view.getDataString());

        // A recycled image row showing a gif, then a text-only item.
        imageRow.bind(new News("Gif", "", "u", new NewsMedia(NewsMedia.MediaType.GIF, "g.gif", 1, 1)), listener);
        assertEquals(View.VISIBLE, imageRow.thumbnail.getVisibility());
        assertEquals(View.GONE, imageRow.source.getVisibility());
        imageRow.bind(new News("Text", "S", "u", new NewsMedia(NewsMedia.MediaType.NO_MEDIA, null, 0, 0)), null);
        assertEquals(View.GONE, imageRow.thumbnail.getVisibility());

        VideoNewsViewHolder videoRow = (VideoNewsViewHolder) adapter.onCreateViewHolder(container, 7);
        // attached to a window, so its fade animations run
        FrameLayout parent = new FrameLayout(main);
        // The frame becomes the content of a separately built activity, which puts the row inside
        // a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        parent.addView(videoRow.itemView);
        videoRow.bind(new News("Video", "S", "u",
                new NewsMedia(NewsMedia.MediaType.VIDEO, "http://127.0.0.1:8089/media/v.mp4", 16, 9)), listener);
        assertEquals(View.VISIBLE, videoRow.preview.getVisibility());
        // Driven as the container drives it: set up, play (the cover fades out), pause (it is back).
        videoRow.initialize(container, videoRow.getCurrentPlaybackInfo());
        assertTrue(videoRow.player.getPlayer() != null);
        videoRow.play();
        assertTrue(videoRow.isPlaying());
        // Advancing the looper by one second lets the fade finish before visibility is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, videoRow.preview.getVisibility());
        videoRow.pause();
        assertFalse(videoRow.isPlaying());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, videoRow.playIcon.getVisibility());
        videoRow.release();
        assertNull(videoRow.player.getPlayer());
        // A fresh row whose video has no URL sets up without a player.
        VideoNewsViewHolder noUrlRow = (VideoNewsViewHolder) adapter.onCreateViewHolder(container, 7);
        noUrlRow.bind(new News("Video", "S", "u", new NewsMedia(NewsMedia.MediaType.VIDEO, null, 16, 9)), listener);
        noUrlRow.initialize(container, noUrlRow.getCurrentPlaybackInfo());
        assertNull(noUrlRow.player.getPlayer());

        // The footer must hold a progress view and a TextView message, and the ad row an ad frame.
        HasMoreViewHolder more = (HasMoreViewHolder) adapter.onCreateViewHolder(container, Integer.MAX_VALUE);
        assertTrue(more.progress != null && more.message instanceof TextView);
        AdViewHolder ad = (AdViewHolder) adapter.onCreateViewHolder(container, 8);
        assertTrue(ad.adFrame != null);
    }
}
