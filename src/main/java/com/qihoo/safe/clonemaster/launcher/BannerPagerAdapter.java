/*
 * Supplies the pages of the launcher banner: three fixed tutorial cards, each tied to an activity
 * class, plus a native ad that is inserted at index 2 when the ad manager reports one loaded. The
 * ad is taken out again when ads are removed, but only if it was actually added. createItemView
 * builds either the ad's own view or an inflated tutorial card. It tags each view with its
 * BannerItem so that getItemPosition can map a view back to the item's current index after the
 * list changes.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbevel.ads.AdContent;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.customize.CustomizeActivity;
import com.qihoo.safe.clonemaster.engineering.SettingsActivity;
import com.qihoo.safe.clonemaster.installer.AppInstallerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner pager
 */
public class BannerPagerAdapter extends Banner.Adapter {
    private static final String TAG = BannerPagerAdapter.class.getSimpleName();
    private List<BannerItem> items = new ArrayList<>();
    private boolean adLoaded;

    public BannerPagerAdapter(Context context) {
        items.add(new BannerItem(R.drawable.banner_1, R.string.title_tutorial1, R.string.message_tutorial1, AppInstallerActivity.class));
        items.add(new BannerItem(R.drawable.banner_2, R.string.title_tutorial2, R.string.message_tutorial2, CustomizeActivity.class));

        items.add(new BannerItem(R.drawable.banner_3, R.string.title_tutorial3, R.string.message_tutorial3, SettingsActivity.class));

        // When an ad arrives it goes in at index 2, between the second and third tutorials. With
        // the three fixed items the list becomes tutorial1, tutorial2, ad, tutorial3, so the
        // settings card shifts from index 2 to 3.
        AdManager.INSTANCE.notifyNativeAdRequested(new AdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(AdContent adContent) {
                items.add(2, new BannerItem(adContent));
                notifyDataSetChanged();
                adLoaded = true;
            }

            @Override
            public void onNativeAdFailed() {
                Logger.debug(TAG, "loadBannerAdView onAdFailedToLoad");
            }

            @Override
            public void onNativeAdClicked() {
            }
        });

        AdManager.INSTANCE.addRemovalListener(new AdManager.AdsRemovedListener() {
            @Override
            public void onAdsRemoved() {
                // The adLoaded guard is what keeps this from deleting the third tutorial when no
                // ad was ever inserted, since index 2 would then be that card.
                if (adLoaded) {
                    items.remove(2);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected View createItemView(ViewGroup container, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        BannerItem bannerItem = items.get(position);
        final View v;
        // A null targetActivity marks an ad item, because only the AdContent constructor leaves it
        // unset.
        if (bannerItem.targetActivity == null) {
            v = bannerItem.adView.getView();
            // The drawable id serves only as a tag key; getItemPosition reads the tag back with
            // the same key, so both must stay in step.
            v.setTag(R.drawable.banner_1, bannerItem);
        } else {
            BannerTutorialView bannerTutorialView = (BannerTutorialView) layoutInflater.inflate(R.layout.launcher_banner_view, null);
            v = bannerTutorialView;
            bannerTutorialView.setContent(bannerItem.iconRes, bannerItem.titleRes, bannerItem.messageRes, bannerItem.targetActivity);
            bannerTutorialView.setTag(R.drawable.banner_1, bannerItem);
        }
        return v;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Each view is searched by identity against the current list. A view whose item was
        // removed (the ad after removal) gets POSITION_NONE, and a kept item reports its possibly
        // shifted index.
        com.lib.util.check.Checks.checkArgument(object instanceof View);
        Object obj = ((View) object).getTag(R.drawable.banner_1);
        for (int i = 0; i < items.size(); i++) {
            if (obj == items.get(i)) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    /**
     * Holds either a tutorial (icon, title, message and target activity) or an ad (adView only),
     * never both.
     */
    private static class BannerItem {
        public int iconRes;
        public int titleRes;
        public int messageRes;
        public Class<?> targetActivity;
        public AdContent adView;

        BannerItem(@DrawableRes int iconRes, @StringRes int titleRes, @StringRes int messageRes, Class<?> targetActivity) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.targetActivity = targetActivity;
        }

        BannerItem(AdContent adView) {
            this.adView = adView;
        }
    }
}
