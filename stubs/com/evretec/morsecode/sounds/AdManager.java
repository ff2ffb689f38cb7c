/*
 * Stand-in for the ad service, which is not rebuilt here. It takes the layout that would hold an
 * ad and shows no ad in it.
 */
package com.evretec.morsecode.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load an ad into layout; this stand-in leaves the layout empty.
     */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would resume ads after the activity comes back; nothing to resume here.
     */
    public static void resume() {
    }
}
