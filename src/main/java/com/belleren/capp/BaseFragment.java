/*
 * Shared base for the app's fragments. onCreate supplies a Utils helper and a default banner id,
 * and once the view exists it supplies a NavController, the ad containers and, except on the two
 * status screens, a Facebook banner. The banner is placed in the bottom container when it loads;
 * on failure the host MainActivity is asked for a Unity banner instead. A permission check hands
 * requests that are not yet granted to a separate activity.
 */
package com.belleren.capp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.belleren.capp.status.RecentStatusFragment;
import com.belleren.capp.status.SavedStatusFragment;

public class BaseFragment extends Fragment {

    // View
    private LinearLayout bottom_ad_container, top_ad_container;
    protected NavController navController;
    protected Utils utils;
    private AdView facebookAdView;
    /**
     * Empty means the default main banner id is used; a subclass that sets this before onCreate
     * keeps its own id.
     */
    protected String bannerId = "";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        utils = new Utils(getContext());

        if (bannerId.isEmpty()) {
            bannerId = getString(R.string.fb_main_banner);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Throws if the view is not inside a navigation host, so every subclass must be shown
        // through the nav graph.
        navController = Navigation.findNavController(view);
        bottom_ad_container = view.findViewById(R.id.bottom_ad_container);
        top_ad_container = view.findViewById(R.id.top_ad_container);

        if (!(this instanceof RecentStatusFragment) && !(this instanceof SavedStatusFragment)) {
            // initialize; a banner of an earlier view of this fragment is destroyed first
            if (facebookAdView != null) {
                facebookAdView.destroy();
            }
            facebookAdView = new AdView(getContext(), bannerId, AdSize.BANNER_HEIGHT_50);
            requestAds();
        }

    }


    /**
     * Returns true at once when already granted. Otherwise it starts PermissionRequesterActivity
     * with the permission as an extra and returns false, and the outcome arrives later in
     * onActivityResult under requestCode.
     */
    protected boolean checkPermission(String permission, int requestCode) {
        // Check if the permission is already granted
        int readPermission = ContextCompat.checkSelfPermission(getContext(), permission);

        if (readPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Intent intent = new Intent(getActivity(), PermissionRequesterActivity.class);
            intent.putExtra("permissionToRequest", permission);
            startActivityForResult(intent, requestCode);
        }

        return false;
    }


    // Facebook banner ads -------------------------------------------------------------------------
    private void requestAds() {

        initializeFacebookBannerAds();
        loadAds();
    }

    private void loadAds() {
        // Start loading the ad in the background.

        Log.d("FacebookAd", "facebook loadAds: " + bannerId);
        facebookAdView.loadAd();

    }


    private void initializeFacebookBannerAds() {

        facebookAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

                // The Unity fallback runs only while the host is alive, and the cast needs the
                // host to be a MainActivity.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((MainActivity) getActivity()).loadUnityBanner();
                }

                // Ad error callback
                Log.e("FacebookAd", "facebook adError: " + adError.getErrorCode() + " - " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {

                // Ad loaded callback
                bottom_ad_container.removeAllViews();

                if (top_ad_container != null) {
                    top_ad_container.removeAllViews();
                }
                bottom_ad_container.addView(facebookAdView);

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
    }


    @Override
    public void onDestroy() {
        // Frees the banner before the fragment goes; it is null when no view was ever made or the
        // screen is a status screen.
        if (facebookAdView != null) {
            facebookAdView.destroy();
        }
        super.onDestroy();
    }
}
