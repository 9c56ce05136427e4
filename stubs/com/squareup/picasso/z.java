// Stand-in for an ad SDK's placement loader (the names are the SDK's own): it loads and shows no ads.
package com.squareup.picasso;

import android.content.Context;

public final class z {
    private static final z INSTANCE = new z();

    public static z a() {
        return INSTANCE;
    }

    public void a(Context context, String placementId) {
    }
}
