package com.garlevel.alossi;

/**
 * Resource ids that views read by index.
 */
public final class AppResources {

    public static final class Styleables {
        /** aspectMatch, heightRatio, ratioTarget, widthRatio: the indices AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
