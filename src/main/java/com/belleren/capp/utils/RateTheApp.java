/*
 * Shows a rate-the-app dialog built from a custom layout with a "don't show again" checkbox and
 * three buttons. The rate button opens the app's store page through a market URI, the suggestion
 * button opens an email chooser prefilled with device and build details, and the dismiss button
 * also saves the current time under TIME_OF_RATING. Each button saves the checkbox state to
 * NEVER_SHOW_RATE_AGAIN, though the rate and suggestion buttons do so only while an activity is
 * attached. All three handlers share the Utils instance created in onCreateDialog.
 */
package com.belleren.capp.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belleren.capp.BuildConfig;
import com.belleren.capp.R;
import com.belleren.capp.Utils;

import static com.belleren.capp.AppConstantsKt.NEVER_SHOW_RATE_AGAIN;
import static com.belleren.capp.AppConstantsKt.TIME_OF_RATING;

public class RateTheApp extends DialogFragment {

    /**
     * Set in onCreateDialog and read by the click listeners, so it stays null until the dialog is
     * built.
     */
    private Utils utils;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String msg = getString(R.string.rate_app_msg, getString(R.string.app_name));
        String by = getString(R.string.app_name);

        utils = new Utils(getContext());

        final android.app.AlertDialog.Builder ratingDialog;

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A null parent is passed because the view goes to AlertDialog.Builder.setView, and
            // the dialog supplies its own container.
            @SuppressLint("InflateParams")
            View layout = inflater.inflate(R.layout.dialog_rate_app, null);

            CheckBox rateCheck = layout.findViewById(R.id.rate_check);

            TextView byTxt = layout.findViewById(R.id.title_text);

            TextView rateTxt = layout.findViewById(R.id.rate_text);

            Button rateButton = layout.findViewById(R.id.rate_btn);
            Button suggButton = layout.findViewById(R.id.suggestion_btn);
            Button dismissBtn = layout.findViewById(R.id.dismiss_btn);

        byTxt.setText(by);
        rateTxt.setText(msg);


        rateButton.setOnClickListener(v -> {
            // The dialog is dismissed first, and the checkbox is read afterwards through the
            // reference the lambda holds.
            if(isAdded())
                dismiss();
            if(getActivity() != null) {
                // A checked box stores true and an unchecked one stores false, so an earlier true
                // is overwritten whenever the box is left clear.
                if (rateCheck.isChecked()) {
                    utils.saveToSharedPreferencesBoolean(NEVER_SHOW_RATE_AGAIN, true);
                } else {
                    utils.saveToSharedPreferencesBoolean(NEVER_SHOW_RATE_AGAIN, false);
                }

                final String appPackageName = getActivity().getPackageName();
                Intent i = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + appPackageName));
                // resolveActivity returns null when no installed app handles market URIs; the
                // click then only closes the dialog and saves the flag.
                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(i);
                }
            }
        });

        suggButton.setOnClickListener(v -> {
            if(isAdded())
                dismiss();
            if(getActivity() != null) {
                if(!getActivity().isFinishing()) {
                    if (rateCheck.isChecked()) {
                        utils.saveToSharedPreferencesBoolean(NEVER_SHOW_RATE_AGAIN, true);
                    } else {
                        utils.saveToSharedPreferencesBoolean(NEVER_SHOW_RATE_AGAIN, false);
                    }
                    // The body opens with OS version, version name and code, brand, model,
                    // manufacturer, package and clone status, then a dashed line and a blank line
                    // where the user starts typing.
                    String text = "Please don't remove this information\n" + " Device OS: Android \n"
                            + " Device OS version: " + Build.VERSION.RELEASE + "\n" + " App Version: "
                            + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n" + " Device Brand: "
                            + Build.BRAND + "\n" + " Device Model: " + Build.MODEL + "\n"
                            + " Device Manufacturer: " + Build.MANUFACTURER + "\n" + " Package: "
                            + BuildConfig.APPLICATION_ID + "\n" + " Clone Enabled: " +
                            utils.isCloneEnabled() + "\n" + "-----------------------------\n\n";


                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to apps that handle email.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_title, getString(R.string.app_name)));
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    // When the Gmail package is installed, the intent is pinned to it and the
                    // chooser offers only that app; otherwise every matching email app is listed.
                    if (utils.isPackageExisted("com.google.android.gm", getActivity()))
                        intent.setPackage("com.google.android.gm");


                    startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
                }
            }
        });

        dismissBtn.setOnClickListener(v -> {
            // Only this button records the time, so closing through rate or suggestion leaves
            // TIME_OF_RATING unchanged.
            utils.saveToSharedPreferencesLong(TIME_OF_RATING, System.currentTimeMillis());
            if (rateCheck.isChecked()) {
                utils.saveToSharedPreferencesBoolean(NEVER_SHOW_RATE_AGAIN, true);
            } else {
                utils.saveToSharedPreferencesBoolean(NEVER_SHOW_RATE_AGAIN, false);
            }
            // An exception thrown while closing is printed instead of crashing; the preferences
            // were already saved above.
            try {
                if (isAdded())
                    dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });


        ratingDialog = new android.app.AlertDialog.Builder(getActivity())
                .setView(layout);

        return ratingDialog.create();


    }
}
