// Stand-in for the Google consent SDK (com.google.ads.consent); no network.
package com.google.ads.consent;

/** Geography that a consent request pretends to come from. */
public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED, DEBUG_GEOGRAPHY_EEA, DEBUG_GEOGRAPHY_NOT_EEA
}
