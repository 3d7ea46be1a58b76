package com.rennono.CockatielSoundsOffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads. It keeps the place
 * it was last handed for a content ad, so that the screen's hand-over can be seen.
 */
public final class AdManager {
    static LinearLayout contentAdLayout;

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        contentAdLayout = layout;
    }

    public static void onRestart() {
    }
}
