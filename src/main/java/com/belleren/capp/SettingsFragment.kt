/*
 * Shows the settings screen. onCreate sets the inherited bannerId. onCreateView logs the screen to
 * Analytics and inflates the layout. onViewCreated then wires two click handlers and fills two
 * labels. The share row sends a plain-text share intent through a chooser. The feedback row builds
 * an email intent whose body lists device, build and network-country details. Every lookup in
 * onViewCreated goes through requireView(), so it depends on the view that onCreateView returned.
 */
package com.belleren.capp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class SettingsFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigns the inherited bannerId from a string resource in onCreate, before any view of
        // this fragment is created.
        bannerId = getString(R.string.fb_settings_banner)
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs on every view creation, so coming back to this fragment from the back stack logs
        // the screen again.
        Analytics.setCurrentScreen(activity, Analytics.SCREEN_SETTINGS)
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Safe to use requireView() here because onViewCreated runs only after onCreateView
        // returned a non-null view.
        requireView().findViewById<TextView>(R.id.settings_share).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View) {
                try {
                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        // The share text resource is formatted with two arguments: the app name
                        // and the application ID.
                        putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getString(R.string.app_name), BuildConfig.APPLICATION_ID))
                    }
                    // The catch logs any failure, for example when no app can handle ACTION_SEND,
                    // instead of crashing the click.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        })

        val pathTextView = requireView().findViewById<TextView>(R.id.path_title)
        // Fills the download-path label with a fixed folder name inside Download.
        pathTextView.text = getString(R.string.settings_download, "Download/WhatsClone Messenger Media")

        requireView().findViewById<TextView>(R.id.send_feedback).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view1 : View) {
                var networkCountry: String? = null
                var feedbackContent: String? = null
                try { // feedback
                    // The network country is the ISO code of the registered operator's country and
                    // can be empty when no network is registered.
                    val telephonyManager = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    networkCountry = telephonyManager.getNetworkCountryIso()
                    // The two leading newlines leave room above the device block for the user's
                    // own message.
                    feedbackContent = "\n\n" +
                            "-----------------------------" + "\n" +
                            "Please don't remove this information" + "\n" +
                            " Device OS: Android \n" +
                            " Device OS version: " + Build.VERSION.RELEASE + "\n" +
                            " App Version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")" + "\n" +
                            " Device Brand: " + Build.BRAND + "\n" +
                            " Device Model: " + Build.MODEL + "\n" +
                            " Device Manufacturer: " + Build.MANUFACTURER + "\n" +
                            " Package: " + BuildConfig.APPLICATION_ID + "\n" +
                            " NetworkCountry: " + networkCountry + "\n" +
                            " -----------------------------"
                } catch (e: PackageManager.NameNotFoundException) {
                    // Only NameNotFoundException is caught. In that case feedbackContent stays
                    // null and the email opens with no body text. Any other exception escapes the
                    // click handler.
                    e.printStackTrace()
                }

                val intent = Intent(Intent.ACTION_SEND)

                // The message/rfc822 type limits the chooser to apps that handle email.
                intent.type = "message/rfc822"
                // EXTRA_EMAIL expects a String array. If the fragment is detached, the array holds
                // a single null.
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getContext()?.getString(R.string.feedback_email)))
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_title, getString(R.string.app_name)))
                intent.putExtra(Intent.EXTRA_TEXT, feedbackContent)

                if (context != null) {
                    // Launches only while the fragment has a context, so a click after detaching
                    // does nothing. The chooser title falls back to null the same way.
                    context!!.startActivity(Intent.createChooser(intent, if (getContext() != null) getContext()!!.getString(R.string.choose_email_client) else null))
                }
            }
        })

        val appVersion = requireView().findViewById<TextView>(R.id.app_version)
        // Shows both the version name and the numeric version code.
        appVersion.text = getString(R.string.app_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    }
}
