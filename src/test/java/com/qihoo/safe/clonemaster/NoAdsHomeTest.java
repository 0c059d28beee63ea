/*
 * Checks that a subscription bought while the home screen is open hides the grid's ad row and the
 * no-ads menu item. setUp and tearDown reset shared ad state through AdsTest, so AdManager's
 * singleton state does not carry over between tests. The test fills the grid with six news items
 * before the purchase. An adapter observer then records each removal, so the test can check that
 * only the ad row's position was reported.
 */
package com.qihoo.safe.clonemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.android.vending.billing.InAppBillingService;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.launcher.LauncherGridAdapter;
import com.qihoo.safe.clonemaster.launcher.LauncherGridFragment;
import com.qihoo.safe.clonemaster.news.News;
import com.qihoo.safe.clonemaster.news.NewsMedia;
import com.qihoo.safe.clonemaster.util.iab.IabHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A purchase removes the home grid's ad row and its no-ads menu item. */
@RunWith(RobolectricTestRunner.class)
public class NoAdsHomeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AdsTest.resetAds();
        app = RuntimeEnvironment.getApplication();
        // Not the first session, so ads are on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("first_launch", false).putInt("launch_time", 2).commit();
        // AdManager is a shared singleton, so premium is cleared explicitly on every run.
        AdManager.INSTANCE.setPremium(false);
    }

    @After
    public void tearDown() throws Exception {
        AdsTest.resetAds();
    }

    @Test
    public void purchaseRemovesGridAdRowAndNoAdsItem() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdsTest.flush();
        LauncherGridFragment fragment = (LauncherGridFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.gridFragment);
        LauncherGridAdapter grid = (LauncherGridAdapter) fragment.getAdapter();
        // A PopupMenu supplies a real Menu to inflate into, so the fragment's own create and
        // prepare calls decide whether the item is visible.
        Menu menu = new PopupMenu(home, home.getWindow().getDecorView()).getMenu();
        fragment.onCreateOptionsMenu(menu, home.getMenuInflater());
        fragment.onPrepareOptionsMenu(menu);
        MenuItem noAds = menu.findItem(R.id.action_noads);
        assertTrue(grid.isAdVisible());
        assertTrue(noAds.isVisible());
        // Six news bring an ad item after them; the news section is not shown.
        List<News> news = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            news.add(new News("News " + i, "S", "u", new NewsMedia(NewsMedia.MediaType.NO_MEDIA, null, 0, 0)));
        }
        grid.addNews(news);
        final List<Integer> removed = new ArrayList<>();
        // Registered after the news items are added, so only removals that follow the purchase are
        // recorded.
        grid.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        // The last position is taken to be the ad row; the final assertion expects it to be the
        // only removal.
        int adRow = grid.getItemCount() - 1;

        // The subscription exists before the plans page opens, so the page's first inventory query
        // finds it and the page finishes.
        InAppBillingService.bind(app).addPurchase("6months", IabHelper.ITEM_TYPE_SUBS);
        NoAdsActivity page = Robolectric.buildActivity(NoAdsActivity.class).setup().get();
        AdsTest.flush();

        assertTrue(page.isFinishing());
        assertFalse(grid.isAdVisible());
        assertFalse(noAds.isVisible());
        // Only the ad row is reported gone: no app wall cell was shown, nor any news row.
        assertEquals(Arrays.asList(adRow), removed);
    }
}
