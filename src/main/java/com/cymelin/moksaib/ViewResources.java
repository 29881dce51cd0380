package com.cymelin.moksaib;

/** The app's styleables as the views read them. */
final class ViewResources {
    private ViewResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
