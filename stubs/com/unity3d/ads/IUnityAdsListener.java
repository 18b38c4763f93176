/*
 * STAND-IN for the Unity Ads SDK, which no registry here serves. No ad server exists here:
 * initialize marks it initialized, a placement is ready once it is, show() reports start and
 * finish to the listeners, and a banner load hands the listener a plain placeholder view.
 */
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
