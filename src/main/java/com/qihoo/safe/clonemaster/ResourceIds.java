package com.qihoo.safe.clonemaster;

import com.parallelspace.doubleaccount.clonemasterpro.R;

/**
 * Resource ids that the app's views read through one holder.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class Styleable {
        /** drawable, selected scale, gap, selected colour, unselected colour (indices 0 to 4). */
        public static final int[] ViewPagerPageIndicator = R.styleable.ViewPagerPageIndicator;

        private Styleable() {
        }
    }
}
