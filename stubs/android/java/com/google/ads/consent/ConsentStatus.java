// Stand-in for the Google consent SDK (com.google.ads.consent); no network.
package com.google.ads.consent;

/** The user's consent to ads. */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
