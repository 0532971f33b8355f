package ru.solvetor;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

/**
 * Process-wide holder of the ads: the home install ad loaded at start and the fullscreen ad.
 * Its requests follow the consent status it was given.
 */
public class AdMobManager {
    private static final String HOME_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/1111111111";
    private static final String FULLSCREEN_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/2222222222";
    private static AdMobManager sInstance;

    private final Context mContext;
    private boolean mNonPersonalized;
    private NativeAppInstallAd mHome;
    private InterstitialAd mFullscreen;

    private AdMobManager(Context context) {
        mContext = context;
    }

    public static AdMobManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdMobManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mNonPersonalized = consentStatus == ConsentStatus.NON_PERSONALIZED;
    }

    private AdRequest buildRequest() {
        return new AdRequest.Builder().setNonPersonalized(mNonPersonalized).build();
    }

    /** Loads the home install ad; listener hears of it once kept, adListener of a failure. */
    public void initHome(AdListener adListener, final NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
        new AdLoader.Builder(mContext, HOME_AD_UNIT_ID)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        mHome = ad;
                        listener.onAppInstallAdLoaded(ad);
                    }
                })
                .withAdListener(adListener)
                .build()
                .loadAd(buildRequest());
    }

    public NativeAppInstallAd getHome() {
        return mHome;
    }

    /** Inflates layout, fills it from ad and puts it into container; nothing when either is null. */
    public void displayInstallAd(NativeAppInstallAd ad, FrameLayout container, int layout) {
        if (ad == null || container == null) {
            return;
        }
        NativeAppInstallAdView adView = (NativeAppInstallAdView) LayoutInflater
                .from(container.getContext()).inflate(layout, container, false);
        TextView headline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView body = (TextView) adView.findViewById(R.id.ad_body);
        Button callToAction = (Button) adView.findViewById(R.id.ad_call_to_action);
        headline.setText(ad.getHeadline());
        body.setText(ad.getBody());
        callToAction.setText(ad.getCallToAction());
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setNativeAd(ad);
        container.removeAllViews();
        container.addView(adView);
    }

    public void initFullscreen(Context context) {
        reloadFullscreen(context);
    }

    public InterstitialAd getFullscreen() {
        return mFullscreen;
    }

    /**
     * Requests a new fullscreen ad. It is built on the application context, as it outlives the
     * screen that asks for it.
     */
    public void reloadFullscreen(Context context) {
        mFullscreen = new InterstitialAd(context.getApplicationContext());
        mFullscreen.setAdUnitId(FULLSCREEN_AD_UNIT_ID);
        mFullscreen.loadAd(buildRequest());
    }
}
