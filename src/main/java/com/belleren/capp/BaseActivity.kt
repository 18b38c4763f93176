/*
 * Base activity that hosts the bottom navigation across four navigation graphs and owns the ad
 * setup shared by its screens. onCreate sets the subclass layout, builds navigation on a first
 * creation only (onRestoreInstanceState does it otherwise), then registers Unity Ads and loads a
 * Facebook interstitial. Fragments cast their host to this class to call showInterstitialAd, which
 * picks the first ready ad source. loadUnityBanner loads a Unity banner, and a listener places the
 * banner into ad_container_bottom. facebookInterstitialAd is assigned in loadAds and then read by
 * showInterstitialAd and onDestroy, so those calls depend on onCreate having run.
 */
package com.belleren.capp

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.ui.setupActionBarWithNavController
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.IUnityBannerListener
import com.unity3d.services.banners.UnityBanners
import com.unity3d.services.banners.view.BannerPosition

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Layout resource passed to setContentView; it must contain bottom_nav, nav_host_container and
     * ad_container_bottom, since later lookups use those ids.
     */
    protected abstract fun contentView(): Int

    /**
     * Null until setupBottomNavigationBar stores the controller LiveData, so up-navigation before
     * that returns false.
     */
    private var currentNavController: LiveData<NavController>? = null
    /**
     * Assigned in loadAds during onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var facebookInterstitialAd: InterstitialAd
    /**
     * A single instance per activity, so onDestroy removes the same object that loadAds added.
     */
    private val unityAdsListener = UnityAdsListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentView())

        if (savedInstanceState == null) {
            setupBottomNavigationBar()
        } // Else, need to wait for onRestoreInstanceState

        loadAds()

    }

    private fun loadAds(){
        // Each creation adds its own listener here, and onDestroy removes it again.
        UnityAds.addListener(unityAdsListener)
        // The false argument turns Unity test mode off.
        UnityAds.initialize(this, UNITY_GAME_ID, false)

        facebookInterstitialAd = InterstitialAd(this, getString(R.string.fb_interstitial))

        facebookInterstitialAd.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.d(FB_AD_TAG, "onInterstitialDisplayed")
                // An interstitial is shown once per load, so a fresh load starts here. The next
                // showInterstitialAd call can then find isAdLoaded true again.
                facebookInterstitialAd.loadAd()
            }

            // Errors are only logged and no reload is started here, so the Facebook fallback stays
            // unavailable until another load succeeds.
            override fun onError(ad: Ad, adError: AdError) {
                Log.d(FB_AD_TAG, "onError: ${adError.errorMessage}")
            }

            override fun onAdLoaded(ad: Ad) {
                Log.d(FB_AD_TAG, "onAdLoaded")
            }

            override fun onAdClicked(ad: Ad) {

            }

            override fun onInterstitialDismissed(ad: Ad) {

            }

            override fun onLoggingImpression(ad: Ad) {

            }

        })
        loadInterstitialAd()

        // The position is set before any banner loads; the listener below still inserts the view
        // into the layout's own container.
        UnityBanners.setBannerPosition(BannerPosition.BOTTOM_CENTER);
        UnityBanners.setBannerListener(object : IUnityBannerListener {
            override fun onUnityBannerLoaded(placementId: String, view: View) {
                try {
                    Log.d(UNITY_AD_TAGS, "onUnityBannerLoaded: $placementId")

                    // The container is cleared first, so a reloaded banner replaces the earlier
                    // one instead of stacking. If the layout has no such container, the exception
                    // is caught and printed.
                    findViewById<LinearLayout>(R.id.ad_container_bottom)
                        .removeAllViews()
                    findViewById<LinearLayout>(R.id.ad_container_bottom)
                        .addView(view)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onUnityBannerUnloaded(placementId: String) {
                Log.d(ADS_TAG, "onUnityBannerUnloaded: $placementId")
            }

            override fun onUnityBannerShow(placementId: String) {
                Log.d(ADS_TAG, "onUnityBannerShow: $placementId")
            }

            override fun onUnityBannerClick(placementId: String) {
                Log.d(ADS_TAG, "onUnityBannerClick: $placementId")
            }

            override fun onUnityBannerHide(placementId: String) {
                Log.d(ADS_TAG, "onUnityBannerHide: $placementId")
            }

            override fun onUnityBannerError(message: String) {
                Log.d(ADS_TAG, "onUnityBannerError: $message")
            }

        })

    }

    /**
     * The callbacks do nothing; the object only exists so one instance can be added in loadAds and
     * removed in onDestroy.
     */
    inner class UnityAdsListener : IUnityAdsListener {

        override fun onUnityAdsReady(placementId: String?) {
        }

        override fun onUnityAdsStart(placementId: String?) {
            //             SHOW ADS START
        }

        override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {
            //             SHOW ADS FINISH
        }


        override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {

        }
    }

    private fun loadInterstitialAd(){
        facebookInterstitialAd.loadAd()
    }


    /**
     * Ad sources are tried in a fixed order: Unity rewarded, then Unity interstitial, then
     * Facebook. If the rewarded placement is not ready but the interstitial placement is, the
     * Unity interstitial shows and the loaded Facebook ad stays unused for the next call. If none
     * are ready, nothing is shown and a log line is written.
     */
    fun showInterstitialAd(){
        if (UnityAds.isReady(UNITY_REWARDED_ID)) {
            UnityAds.show(this, UNITY_REWARDED_ID)
        }
        else if (UnityAds.isReady(UNITY_INTERSTITIAL_ID)) {
            UnityAds.show(this, UNITY_INTERSTITIAL_ID)
        }
        else if (facebookInterstitialAd.isAdLoaded) {
            Log.d(FB_AD_TAG, "showInterstitialAd")
            facebookInterstitialAd.show()
        } else {
            Log.d(FB_AD_TAG, "showInterstitialAd but not loaded")
        }
    }

    override fun onDestroy() {
        // The listener and the ad hold this activity; the next creation registers its own.
        UnityAds.removeListener(unityAdsListener)
        facebookInterstitialAd.destroy()
        super.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after super has restored state, which is the deferred path that onCreate skips when
        // savedInstanceState is present.
        setupBottomNavigationBar()
    }

    /**
     * Called on first creation and when restoring state.
     */
    fun setupBottomNavigationBar() {
        // The BottomNavigationView is expected in the layout that contentView returns.
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav)

        val navGraphIds = listOf(
            R.navigation.nav_clone_messenger,
            R.navigation.nav_direct_chat,
            R.navigation.nav_save_status,
            R.navigation.nav_settings,
        )

        // Setup the bottom navigation view with a list of navigation graphs
        val controller = bottomNavigationView.setupWithNavController(
            navGraphIds = navGraphIds,
            fragmentManager = supportFragmentManager,
            containerId = R.id.nav_host_container,
            intent = intent
        )

        // Whenever the selected controller changes, setup the action bar.
        controller.observe(this, Observer { navController ->
            setupActionBarWithNavController(navController)
        })
        // Kept so onSupportNavigateUp can reach whichever graph's controller is currently
        // selected.
        currentNavController = controller
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns false when setup has not run or the LiveData has no value yet.
        return currentNavController?.value?.navigateUp() ?: false
    }

    open fun loadUnityBanner(){
        // Any previous banner is destroyed first, so each call leaves at most one Unity banner.
        // The else branch only initializes Unity and does not load a banner, so another call is
        // needed once initialization is done.
        UnityBanners.destroy()
        if (UnityAds.isInitialized()) {
            Log.d(UNITY_AD_TAGS, "loadUnityBanner UnityAds is initialized")
            UnityBanners.loadBanner(
                this,
                UNITY_BANNER_ID
            )
        } else {
            Log.d(
                UNITY_AD_TAGS,
                "loadUnityBanner UnityAds is not initialized -> call initialize"
            )
            // This listener only logs, and its messages carry a "2" suffix to tell them apart from
            // the silent listener added in loadAds.
            UnityAds.initialize(
                this,
                UNITY_GAME_ID,
                object : IUnityAdsListener {
                    override fun onUnityAdsReady(placementId: String) {
                        Log.d(UNITY_AD_TAGS, "onUnityAdsReady 2: $placementId")
                    }

                    override fun onUnityAdsStart(placementId: String) {
                        Log.d(UNITY_AD_TAGS, "onUnityAdsStart 2: $placementId")
                    }

                    override fun onUnityAdsFinish(placementId: String, finishState: UnityAds.FinishState) {
                        Log.d(UNITY_AD_TAGS, "onUnityAdsFinish 2: $placementId")
                    }

                    override fun onUnityAdsError(
                        unityAdsError: UnityAds.UnityAdsError,
                        message: String
                    ) {
                        Log.d(UNITY_AD_TAGS, "onUnityAdsError 2: $message")
                    }

                },
                false
            )
        }
    }

}
