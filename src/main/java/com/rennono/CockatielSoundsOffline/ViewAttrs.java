package com.rennono.CockatielSoundsOffline;

/**
 * The attribute sets custom views read, from res/values/attrs.xml.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /** 0 adjustRatio, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
