/*
 * STAND-IN for the Facebook Audience Network SDK, which no registry here serves. No ad server
 * exists here: every load is filled with a plain placeholder and reported through the listener
 * calls that a real fill makes.
 */
package com.facebook.ads;

import android.content.Context;

/** A full-screen ad: show() reports it displayed, then dismissed. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
            listener.onInterstitialDismissed(this);
        }
    }
}
