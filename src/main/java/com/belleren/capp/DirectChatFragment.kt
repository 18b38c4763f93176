/*
 * Screen for opening a WhatsApp chat with any phone number. The country picker starts from the
 * SIM's country, and the phone field is prefilled from the clipboard when its first item parses as
 * a phone number. The start button joins the picker's country code with the entered digits and
 * opens api.whatsapp.com/send with the URL-encoded message, limited to the WhatsApp package. It
 * then asks the host BaseActivity for an interstitial and sets OPEN_RATING_DIALOG in preferences.
 * Without WhatsApp installed, a toast appears and the Play Store listing opens instead.
 */
package com.belleren.capp

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.hbb20.CountryCodePicker
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

class DirectChatFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // bannerId is set in onCreate, before the view is built.
        bannerId = getString(R.string.fb_direct_banner)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Analytics.setCurrentScreen(activity, Analytics.SCREEN_DIRECT)
        return inflater.inflate(R.layout.fragment_direct_chat, container, false)
    }

    @SuppressLint("HardwareIds")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // SIM country ISO is uppercased, for example "gb" becomes "GB"; without a context the code
        // is blank.
        requireView().findViewById<CountryCodePicker>(R.id.country_code_picker)
            .setCountryForNameCode(
                getCountryCodeFromSim(context)
            )
        // Links the phone field to the picker, so the picker tracks the number typed there.
        requireView().findViewById<CountryCodePicker>(R.id.country_code_picker)
            .registerCarrierNumberEditText(requireView().findViewById<TextInputEditText>(R.id.phone_number))

        // Paste from clipboard if any exists
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.hasPrimaryClip()) {
            // Only the first clip item is considered; text clips are parsed and other items fall
            // through.
            val item = clipboard.primaryClip!!.getItemAt(0)
            if (item.text != null && item.text.isNotEmpty()) {
                val phoneUtil = PhoneNumberUtil.getInstance()
                try {
                    // "%2B" is the percent-encoded "+", so a copied link fragment such as
                    // "%2B442071234567" decodes to "+442071234567" before parsing.
                    var text =
                        if (item.text.contains("%2B")) {
                            URLDecoder.decode(item.text.toString(), "UTF-8")
                        } else {
                            item.text.toString()
                        }
                    // The network country is used as the default region only for numbers without a
                    // leading "+". For example, "4155550123" with network "us" parses as country
                    // code 1 and national number 4155550123.
                    val number = phoneUtil.parse(
                        text,
                        (context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso.uppercase(Locale.getDefault())
                    )
                    val extractedCode = number.countryCode
                    requireView().findViewById<CountryCodePicker>(R.id.country_code_picker)
                        .setCountryForPhoneCode(extractedCode)
                    // Only the national number goes into the field, because the country code is
                    // already held by the picker and must not appear twice.
                    requireView().findViewById<TextInputEditText>(R.id.phone_number).text =
                        number.nationalNumber.toString().toEditable()
                    // Writes to standard output, not to the Android log.
                    print("Country Code is: ${extractedCode}")
                } catch (e: NumberParseException) {
                    e.printStackTrace()
                } catch (e: IllegalArgumentException) {
                    // A malformed %-sequence beside "%2B" makes the decode throw; the text is left.
                    e.printStackTrace()
                }
            }
        }


        view.findViewById<Button>(R.id.start_chat_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Only emptiness is checked. The picker code has no "+", so "44" followed by
                    // "2071234567" gives "442071234567". The cast to BaseActivity throws if the
                    // fragment is hosted by any other activity.
                    if (requireView().findViewById<TextInputEditText>(R.id.phone_number).text!!.isNotEmpty()) {
                        // open whatsapp
                        openWhatsApp(
                            requireView().findViewById<CountryCodePicker>(R.id.country_code_picker)
                                .selectedCountryCode +
                                    requireView().findViewById<TextInputEditText>(R.id.phone_number).text
                        )


                        (requireActivity() as BaseActivity).showInterstitialAd()

                        // The flag is set on every started chat.
                        utils.saveToSharedPreferencesBoolean(
                            OPEN_RATING_DIALOG,
                            true
                        )


                    } else {
                        // A short toast appears and nothing else happens when the phone field is
                        // empty.
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.enter_phone_number), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    /**
     * Returns the SIM country ISO in upper case using the default locale, or the initial blank
     * value when context is null.
     */
    private fun getCountryCodeFromSim(context: Context?): String {
        var countryCode = ""
        if (context != null) {
            // Get the region of the SIM card
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            countryCode = telephonyManager.simCountryIso.uppercase(Locale.getDefault())
        }
        return countryCode
    }

    /**
     * Wraps a String in an Editable so it can be assigned to the phone field's text.
     */
    private fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)

    private fun openWhatsApp(
        phoneNumber: String
    ) {
        if (checkIfAppExists("com.whatsapp")) {
            val intent = Intent(Intent.ACTION_VIEW)
            // The message text is URL-encoded with UTF-8, so spaces become "+" and "&" cannot end
            // the text parameter early.
            val url =
                "https://api.whatsapp.com/send?phone=" + phoneNumber +
                        "&text=" + URLEncoder.encode(
                    requireView().findViewById<TextInputEditText>(R.id.message).text.toString(),
                    "UTF-8"
                )
            // Restricting the intent to the WhatsApp package keeps a browser from handling the
            // api.whatsapp.com link.
            intent.setPackage("com.whatsapp")
            intent.data = Uri.parse(url)

            startActivity(intent)

            // analytics
            val params = Bundle()
            // The event records the full number sent to WhatsApp, including its country code, and
            // the raw, unencoded message text.
            params.putString(Analytics.EVENT_PARAM_NUMBER, phoneNumber)
            params.putString(
                Analytics.EVENT_PARAM_MESSAGE,
                requireView().findViewById<TextInputEditText>(R.id.message).text.toString()
            )

            Analytics.sendEvent(context, Analytics.EVENT_DIRECT, params)
        } else {
            // The market: scheme opens the WhatsApp listing in an installed store app.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"))
            Toast.makeText(
                requireContext(),
                getString(R.string.whatsapp_not_installed), Toast.LENGTH_LONG
            ).show()
            startActivity(intent)
        }
    }

    private fun checkIfAppExists(packageName: String): Boolean {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // maps to false; reaching the next line maps to true.
            context?.packageManager?.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }


}
