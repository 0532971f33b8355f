/*
 * Works out an ad consent status through Google's consent SDK and hands it to a caller.
 * getInstance creates one shared manager on its first call and runs init, which fetches the SDK's
 * ConsentInformation, registers a test device and sets the debug geography to the EEA. Later calls
 * return that same object and ignore their arguments. request asks the SDK for a consent update.
 * Outside the EEA it stores personalized, inside it keeps a known status, and when the status is
 * unknown it goes through displayConsentForm. Failures fall back to non-personalized, and each
 * finishing branch stores its status in the SDK before passing it to the listener.
 */
package ru.solvetor;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    private Context context;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    /**
     * Identifier given to addTestDevice in init, used exactly as written.
     */
    private String testDevice = "5574AECDB2D781F39E0081319E0047D4";
    /**
     * Kept from the first getInstance call and sent with every consent update request.
     */
    private String[] publisherIds;
    /**
     * Set only on the first getInstance call; it is never reset or replaced afterwards.
     */
    private static ConsentManager instance;

    private ConsentManager(Context context, String[] publisherIds) {
        this.context = context;
        this.publisherIds = publisherIds;
    }

    /**
     * The context and publisherIds matter only on the first call, because any later call returns
     * the existing manager unchanged.
     */
    public static ConsentManager getInstance(Context context, String[] publisherIds) {
        if (instance == null) {
            instance = new ConsentManager(context, publisherIds);
            instance.init();
        }
        return instance;
    }

    /**
     * Must run before request, which dereferences consentInformation; getInstance calls it right
     * after construction for that reason.
     */
    private void init() {
        consentInformation = ConsentInformation.getInstance(context);
        consentInformation.addTestDevice(testDevice);
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
    }

    /**
     * Receives the final consent status once a request branch, or the consent form, has settled
     * it.
     */
    interface ConsentManagerListener {
        void onComplete(ConsentStatus status);
    }

    /**
     * Nothing is returned from this method; the result comes later through listener.onComplete,
     * called from one of the SDK callbacks below.
     */
    void request(final ConsentManagerListener listener) {
        consentInformation.requestConsentInfoUpdate(publisherIds,
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus status) {
                        // The stored status only matters in the EEA or an unknown location;
                        // anywhere else the else branch forces personalized.
                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                            switch (status) {
                                case PERSONALIZED:
                                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                                    listener.onComplete(ConsentStatus.PERSONALIZED);
                                    break;

                                case NON_PERSONALIZED:
                                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                    listener.onComplete(ConsentStatus.NON_PERSONALIZED);
                                    break;

                                // Completion is deferred here: the listener is called later from
                                // the form's closed or error callback.
                                case UNKNOWN:
                                    displayConsentForm(listener);
                                    break;
                            }
                        } else {// In other geographies, there is no need to ask for consent.
                            consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                            listener.onComplete(ConsentStatus.PERSONALIZED);
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // Any failure to reach the consent service falls back to non-personalized
                        // ads and still completes the listener.
                        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        listener.onComplete(ConsentStatus.NON_PERSONALIZED);
                    }
                });
    }

    /**
     * Builds a form that offers both personalized and non-personalized ads and links to the
     * privacy page. Loading is asynchronous, so show is called only from onConsentFormLoaded and
     * never directly after load.
     */
    private void displayConsentForm(final ConsentManagerListener listener) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.google.com/about/company/user-consent-policy.html");

        } catch (MalformedURLException e) {
        }
        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    // The form can only be shown after it has loaded; calling show earlier would
                    // have nothing to display.
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    // Stores whatever status the user picked and forwards it; the ad-free
                    // preference is not used.
                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        consentInformation.setConsentStatus(consentStatus);
                        listener.onComplete(consentStatus);
                    }

                    // A form error ends the same way as an update failure, with non-personalized.
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        listener.onComplete(ConsentStatus.NON_PERSONALIZED);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Starts the asynchronous load; the listener above drives the rest, from showing the form
        // to completing.
        consentForm.load();
    }
}
