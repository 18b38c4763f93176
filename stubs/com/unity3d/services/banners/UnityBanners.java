/*
 * STAND-IN for the Unity Ads SDK, which no registry here serves. No ad server exists here:
 * initialize marks it initialized, a placement is ready once it is, show() reports start and
 * finish to the listeners, and a banner load hands the listener a plain placeholder view.
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.services.banners.view.BannerPosition;

public final class UnityBanners {
    private static IUnityBannerListener listener;
    private static TextView banner;
    private static String bannerPlacementId;

    private UnityBanners() {
    }

    public static void setBannerPosition(BannerPosition position) {
    }

    public static void setBannerListener(IUnityBannerListener bannerListener) {
        listener = bannerListener;
    }

    /** Hands the listener a plain box labelled "Ad". */
    public static void loadBanner(Activity activity, String placementId) {
        banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setMinHeight(Math.round(50 * activity.getResources().getDisplayMetrics().density));
        bannerPlacementId = placementId;
        if (listener != null) {
            listener.onUnityBannerLoaded(placementId, banner);
        }
    }

    public static void destroy() {
        if (banner == null) {
            return;
        }
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banner = null;
        if (listener != null) {
            listener.onUnityBannerUnloaded(bannerPlacementId);
        }
    }
}
