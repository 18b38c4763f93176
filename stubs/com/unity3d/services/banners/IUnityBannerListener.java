/*
 * STAND-IN for the Unity Ads SDK, which no registry here serves. No ad server exists here:
 * initialize marks it initialized, a placement is ready once it is, show() reports start and
 * finish to the listeners, and a banner load hands the listener a plain placeholder view.
 */
package com.unity3d.services.banners;

import android.view.View;

public interface IUnityBannerListener {
    void onUnityBannerLoaded(String placementId, View view);

    void onUnityBannerUnloaded(String placementId);

    void onUnityBannerShow(String placementId);

    void onUnityBannerClick(String placementId);

    void onUnityBannerHide(String placementId);

    void onUnityBannerError(String message);
}
