// A plain stand-in for the crosswall coverflow library (me.crosswall.lib.coverflow), which can't be had; only what the app calls.
package me.crosswall.lib.coverflow;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Gives a ViewPager a cover-flow look: the page in the middle is drawn at full size, and the
 * side pages are scaled down by the scale factor per page of distance, moved together by the
 * space size and turned by the Y rotation.
 */
public class CoverFlow {
    private final ViewPager viewPager;
    private final float scale;
    private final float pagerMargin;
    private final float spaceSize;
    private final float rotationY;

    private CoverFlow(Builder builder) {
        if (builder.viewPager == null) {
            throw new IllegalArgumentException("A ViewPager is required");
        }
        viewPager = builder.viewPager;
        scale = builder.scale;
        pagerMargin = builder.pagerMargin;
        spaceSize = builder.spaceSize;
        rotationY = builder.rotationY;

        viewPager.setPageMargin((int) pagerMargin);
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float distance = Math.min(Math.abs(position), 1f);
                float pageScale = 1f - scale * distance;
                page.setScaleX(pageScale);
                page.setScaleY(pageScale);
                // Pulls a side page towards the middle by the space size.
                page.setTranslationX(-Math.signum(position) * spaceSize * distance);
                page.setRotationY(rotationY * Math.max(-1f, Math.min(1f, position)));
            }
        });
    }

    public static class Builder {
        private ViewPager viewPager;
        private float scale;
        private float pagerMargin;
        private float spaceSize;
        private float rotationY;

        public Builder with(ViewPager viewPager) {
            this.viewPager = viewPager;
            return this;
        }

        public Builder scale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder pagerMargin(float pagerMargin) {
            this.pagerMargin = pagerMargin;
            return this;
        }

        public Builder spaceSize(float spaceSize) {
            this.spaceSize = spaceSize;
            return this;
        }

        public Builder rotationY(float rotationY) {
            this.rotationY = rotationY;
            return this;
        }

        public CoverFlow build() {
            return new CoverFlow(this);
        }
    }
}
