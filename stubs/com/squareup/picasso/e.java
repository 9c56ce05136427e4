// Stand-in for an ad SDK's start-up call (the name is the SDK's own): it starts nothing and shows no ads.
package com.squareup.picasso;

import android.content.Context;

public final class e {
    public static void f(Context context) {
    }
}
