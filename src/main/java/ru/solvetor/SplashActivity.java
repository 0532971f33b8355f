/*
 * Shows a splash screen while ad consent is requested and the home ad is prepared, then opens
 * SearchActivity. The consent result is passed to AdMobManager before initHome is called. The main
 * screen opens from either the ad-loaded callback or the load-failure callback, and the failure
 * path also reports the error code to Firebase.
 */
package ru.solvetor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.firebase.crash.FirebaseCrash;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ConsentManager.getInstance(this, new String[]{"pub-XXXXXXXXXXXXXXXX"})
                .request(new ConsentManager.ConsentManagerListener() {
                    @Override
                    public void onComplete(ConsentStatus consentStatus) {
                        AdMobManager adMobManager = AdMobManager.getInstance(SplashActivity.this);
                        adMobManager.setConsentStatus(consentStatus);

                        adMobManager.initHome(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                Throwable throwable = new RuntimeException("Can not init ad top. Error Code: " + errorCode);
                                FirebaseCrash.report(throwable);
                                startMainActivity();
                            }
                        }, new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                            @Override
                            public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                                startMainActivity();
                            }
                        });
                    }
                });
    }

    /**
     * finish() removes the splash from the back stack, so Back does not return to it.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, SearchActivity.class));
        finish();
    }
}
