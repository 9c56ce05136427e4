// Stand-in for the ad SDK's banner sizes; the stand-in AdView shows no ads at any size.
package com.facebook.ads;

public enum AdSize {
    /**
     * Only this size exists here, while the ad SDK's AdSize offers several banner and rectangle
     * sizes.
     */
    BANNER_HEIGHT_50
}
