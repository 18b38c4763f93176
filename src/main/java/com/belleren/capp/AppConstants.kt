/*
 * Constants shared across the app: permission result codes, storage paths for saved files and
 * screenshots, shared-preference keys, log tags, and the Unity game and placement ids.
 * BaseActivity reads the Unity and tag values, and DirectChatFragment writes OPEN_RATING_DIALOG as
 * a preference flag.
 */
package com.belleren.capp

const val PERMISSION_DENIED_RESULT = 11
const val PERMISSION_GRANTED_RESULT = 12

const val DESTINATION_PATH = "/storage/emulated/0/WhatsClone Messenger/"
const val APP_SAVED_DIR = "/WhatsClone Messenger/"
const val APP_SAVED_DIR_SCREENSHOTS = "/DCIM/WhatsClone Messenger/Screenshots"

const val WHATS_URL = "whats_url"
const val WHATS_USER_AGENT = "whats_user_agent"

const val PREF_KEY = "WhatsClone"
const val NEVER_SHOW_RATE_AGAIN = "neverShowRatingAgain"
const val TIME_OF_RATING = "timeOfRating"
const val SHOW_CLONE_MESSENGER = "show_clone_messenger"
const val INVISIBLE_MODE_ENABLED = "invisible_mode"
const val OPEN_RATING_DIALOG = "openRatingDialog"
const val SHOULD_SHOW_RATING = "shouldShowRating"
const val STATUS_DIR = "/WhatsApp/Media/.Statuses/"
const val ADS_TAG = "AdsTag"
const val UNITY_AD_TAGS = "UnityAds"

const val UNITY_GAME_ID = "YOUR_UNITY_GAME_ID"
/**
 * showInterstitialAd checks the rewarded placement before this interstitial placement, and both
 * come before the Facebook fallback.
 */
const val UNITY_INTERSTITIAL_ID = "video"
const val UNITY_REWARDED_ID = "rewardedVideo"
const val UNITY_BANNER_ID = "banner"

// settings
const val ADS_ENABLED = true
const val FACEBOOK_AD_ON_BOTTOM ="facebook_ad_on_bottom"

const val FB_AD_TAG = "FacebookAd"
