package net.melderio.djsoda;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service's glue, which is not part of this build: it shows no ad and
 * keeps the ad layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}
