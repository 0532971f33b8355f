// Stand-in for Google Mobile Ads (com.google.android.gms.ads); no network.
package com.google.android.gms.ads;

/** An ad request; it only knows whether it asks for non-personalized ads. */
public class AdRequest {
    private final boolean mNonPersonalized;

    private AdRequest(boolean nonPersonalized) {
        mNonPersonalized = nonPersonalized;
    }

    public boolean isNonPersonalized() {
        return mNonPersonalized;
    }

    /** Builds an AdRequest. */
    public static class Builder {
        private boolean mNonPersonalized;

        /** Stand-in for addNetworkExtrasBundle(AdMobAdapter.class, extras with "npa" = "1"). */
        public Builder setNonPersonalized(boolean nonPersonalized) {
            mNonPersonalized = nonPersonalized;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(mNonPersonalized);
        }
    }
}
