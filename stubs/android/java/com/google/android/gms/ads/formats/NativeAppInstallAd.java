// Stand-in for Google Mobile Ads (com.google.android.gms.ads.formats); no network.
package com.google.android.gms.ads.formats;

/** A stand-in app install ad, marked as one in its texts. */
public class NativeAppInstallAd {
    private final boolean mNonPersonalized;

    public NativeAppInstallAd(boolean nonPersonalized) {
        mNonPersonalized = nonPersonalized;
    }

    public CharSequence getHeadline() {
        return "Stand-in ad";
    }

    public CharSequence getBody() {
        return "This is a stand-in for an app install ad"
                + (mNonPersonalized ? " (non-personalized)." : ".");
    }

    public CharSequence getCallToAction() {
        return "Install";
    }

    /** Told when an install ad has loaded. */
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
