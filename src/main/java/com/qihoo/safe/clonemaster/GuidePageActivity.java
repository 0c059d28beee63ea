/*
 * A three-page onboarding pager whose last page carries a start button; pressing it shows a
 * "creating" overlay and, 5000 ms later, sets pref_b_show_guide_page to false and opens
 * MainActivity with a fade. Page content comes from parallel static arrays indexed by page
 * position, where 0 means that element is left as inflated. The adapter inflates each page once,
 * caches it, and hands its button to the shared click listener through startButton. A page-change
 * listener reports each newly shown page to EventTracker. onDestroy clears the main-thread
 * handler, so the delayed launch never runs after the screen is gone.
 */
package com.qihoo.safe.clonemaster;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.utils.ColorResolver;
import com.qihoo.safe.clonemaster.launcher.ViewPagerPageIndicator;
import com.qihoo.safe.clonemaster.util.PrefUtils;

public class GuidePageActivity extends AppCompatActivity {
    /**
     * pageImages, pageTexts, pageButtonTexts and paddingBottoms are read at the same index for
     * each page. getCount returns pageViews.length, which is 3, so each array needs at least three
     * entries.
     */
    private static final int[] pageImages = new int[] {R.drawable.boot_page_2, R.drawable.boot_page_3,
            R.drawable.logo_blue};
    private static final int[] pageTexts = new int[] {R.string.guide_page_1, R.string.guide_page_2, 0};
    private static final int[] pageButtonTexts = new int[] {0, 0, R.string.guide_page_start_button};
    /**
     * Static, but filled in onCreate because the dimension needs resources. It is set before
     * setAdapter, so it is ready before any page is built; only the last page gets a non-zero
     * bottom padding.
     */
    private static int[] paddingBottoms;

    private ViewPager viewPager;
    private Button startButton;
    private LinearLayout creatingLayout;
    private View animationView;

    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread. onDestroy removes
     * everything posted here.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Start button: shows the creating overlay and animation, hides the button and disables the
     * pager. After 5000 ms it opens MainActivity, unless the screen is destroyed first.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            creatingLayout.setVisibility(View.VISIBLE);
            animationView.setVisibility(View.VISIBLE);

            // startButton is assigned only when the adapter builds a page whose button text is
            // non-zero, hence the null check.
            if (startButton != null) {
                startButton.setVisibility(View.INVISIBLE);
            }

            viewPager.setEnabled(false);
            // If the activity is destroyed within the 5000 ms, onDestroy drops this runnable, so
            // neither the preference write nor the launch happens.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    PrefUtils.setBooleanPref(GuidePageActivity.this, "pref_b_show_guide_page", false);
                    Intent intent = new Intent(GuidePageActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            }, 5000);

            // Reported at click time, not when the delayed launch runs.
            EventTracker.INSTANCE.onSubScreen(EventTracker.Screen.GUIDE.formatName("animation"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lays content out under the status bar and hides the status bar for the whole guide.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        paddingBottoms = new int[] { 0, 0, getResources().getDimensionPixelSize(R.dimen.guide_page_image_padding_bottom)};
        setContentView(R.layout.activity_guide_page);
        creatingLayout = (LinearLayout) findViewById(R.id.creating);
        animationView = findViewById(R.id.animation);
        viewPager = (ViewPager) findViewById(R.id.guide_pages);
        viewPager.setAdapter(new PageAdapter());
        viewPager.addOnPageChangeListener(new PageChangeListener());

        ViewPagerPageIndicator indicator = (ViewPagerPageIndicator) findViewById(R.id.indicator);
        indicator.setColors(ColorResolver.getColor(this, R.color.colorPrimary),
                ColorResolver.getColor(this, R.color.guide_page_indicator_unselected));
        indicator.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.INSTANCE.onScreen(EventTracker.Screen.GUIDE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token matches every callback and message, so the pending 5000 ms launch is
        // dropped too.
        handler.removeCallbacksAndMessages(null);
    }

    private static class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at -1 so that the first onPageScrolled call, at position 0, is reported as a new
         * page.
         */
        private int currentPage = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // onPageScrolled fires many times during a drag with the same position, so a
            // sub-screen is reported only when position differs from the last value seen. Example:
            // positions 0,0,0,1 give reports for page 0 and page 1 only.
            if (currentPage != position) {
                EventTracker.INSTANCE.onSubScreen(
                        EventTracker.Screen.GUIDE.formatIndexedName("page", position));
            }
            currentPage = position;
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class PageAdapter extends PagerAdapter {
        /**
         * One cached view per page. Its length also sets the page count.
         */
        private View[] pageViews = new View[3];

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated only once. Later calls re-add the cached view, which works
            // because destroyItem only detaches it from the container.
            if (pageViews[position] == null) {
                LayoutInflater inflater = LayoutInflater.from(GuidePageActivity.this);
                // Not attached here; the view is added to the container below, whether it was just
                // inflated or taken from the cache.
                pageViews[position] = inflater.inflate(R.layout.guild_page_item, container, false);

                if (pageImages[position] != 0) {
                    ImageView image = (ImageView) pageViews[position].findViewById(R.id.image);
                    image.setImageResource(pageImages[position]);
                    image.setPadding(0, 0, 0, paddingBottoms[position]);
                }

                if (pageTexts[position] != 0) {
                    TextView text = (TextView) pageViews[position].findViewById(R.id.text);
                    text.setText(pageTexts[position]);
                }

                if (pageButtonTexts[position] != 0) {
                    Button button = (Button) pageViews[position].findViewById(R.id.button);
                    button.setText(pageButtonTexts[position]);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(buttonClickListener);
                    // With the current arrays, only the last page has button text, so this holds
                    // that page's button.
                    startButton = button;
                }
            }

            container.addView(pageViews[position]);
            return pageViews[position];
        }

        @Override
        public int getCount() {
            return pageViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
