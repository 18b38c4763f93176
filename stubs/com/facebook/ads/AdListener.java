/*
 * STAND-IN for the Facebook Audience Network SDK, which no registry here serves. No ad server
 * exists here: every load is filled with a plain placeholder and reported through the listener
 * calls that a real fill makes.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
