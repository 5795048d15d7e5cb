package com.Pelbero.sansinternet;

/**
 * Attribute arrays that the app's custom views read, as aapt generates them in R.
 */
final class AttrResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
