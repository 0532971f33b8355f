// Stand-in for Google Mobile Ads (com.google.android.gms.ads); no network.
package com.google.android.gms.ads;

/** Ad events; the stand-in ads never fail, so nothing calls this yet. */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
