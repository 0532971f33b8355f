// Stand-in for Google Mobile Ads (com.google.android.gms.ads); no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A stand-in fullscreen ad: loadAd makes it loaded on the main thread; show() shows it once, as a
 * toast over whatever screen is on top.
 */
public class InterstitialAd {
    private final Context mContext;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        Toast.makeText(mContext, "Stand-in ad (fullscreen)", Toast.LENGTH_LONG).show();
    }
}
