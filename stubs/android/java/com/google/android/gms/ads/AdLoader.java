// Stand-in for Google Mobile Ads (com.google.android.gms.ads); no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

/** Loads a stand-in install ad and hands it to the listener on the main thread. */
public class AdLoader {
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener mListener;

    private AdLoader(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
        mListener = listener;
    }

    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onAppInstallAdLoaded(new NativeAppInstallAd(request.isNonPersonalized()));
            }
        });
    }

    /** Builds an AdLoader for one ad unit. */
    public static class Builder {
        private NativeAppInstallAd.OnAppInstallAdLoadedListener mListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            mListener = listener;
            return this;
        }

        /** The stand-in never fails, so the listener is not kept. */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mListener);
        }
    }
}
