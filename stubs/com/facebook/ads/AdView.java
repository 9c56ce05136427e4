// Stand-in for the ad SDK's banner view: it loads and shows no ads, so that the screen runs here.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
    /**
     * The placement id and size are dropped here; the SDK's view keeps them to request a banner.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    /**
     * Does nothing here, while the SDK's destroy releases the view's ad.
     */
    public void destroy() {
    }
}
