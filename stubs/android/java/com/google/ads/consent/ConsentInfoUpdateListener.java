// Stand-in for the Google consent SDK (com.google.ads.consent); no network.
package com.google.ads.consent;

/** Answer to ConsentInformation.requestConsentInfoUpdate. */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
