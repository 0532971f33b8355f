// Stand-in for the Google consent SDK (com.google.ads.consent); no network.
package com.google.ads.consent;

/** Events of a ConsentForm. */
public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
