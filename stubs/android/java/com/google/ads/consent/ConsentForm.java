// Stand-in for the Google consent SDK (com.google.ads.consent); no network.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * A plain, not cancelable dialog offering the options the builder asked for; the choice goes to
 * onConsentFormClosed.
 */
public class ConsentForm {
    private final Builder mBuilder;

    private ConsentForm(Builder builder) {
        mBuilder = builder;
    }

    /** Reports onConsentFormLoaded on the main thread. */
    public void load() {
        // Here loading fetches nothing and can never report onConsentFormError; the real form
        // loads over the network first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mBuilder.mListener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mBuilder.mContext)
                .setTitle("Ads consent (stand-in)")
                .setMessage("This app shows ads. Which ads may it show you?")
                .setCancelable(false);
        if (mBuilder.mPersonalized) {
            dialog.setPositiveButton("Personalized ads", closeWith(ConsentStatus.PERSONALIZED));
        }
        if (mBuilder.mNonPersonalized) {
            dialog.setNegativeButton("Non-personalized ads", closeWith(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
        mBuilder.mListener.onConsentFormOpened();
    }

    private DialogInterface.OnClickListener closeWith(final ConsentStatus status) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // userPrefersAdFree is always false here.
                mBuilder.mListener.onConsentFormClosed(status, false);
            }
        };
    }

    /** Builds a ConsentForm; the context shows its dialog. */
    public static class Builder {
        private final Context mContext;
        private ConsentFormListener mListener;
        private boolean mPersonalized;
        private boolean mNonPersonalized;

        /**
         * The privacy URL is ignored here, while the real form links to it.
         */
        public Builder(Context context, URL privacyUrl) {
            mContext = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            mPersonalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            mNonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
