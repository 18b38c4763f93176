package com.belleren.capp.clone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.belleren.capp.Analytics;
import com.belleren.capp.BaseFragment;
import com.belleren.capp.R;
import com.belleren.capp.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import static com.belleren.capp.AppConstantsKt.APP_SAVED_DIR_SCREENSHOTS;
import static com.belleren.capp.AppConstantsKt.INVISIBLE_MODE_ENABLED;
import static com.belleren.capp.AppConstantsKt.OPEN_RATING_DIALOG;
import static com.belleren.capp.AppConstantsKt.PERMISSION_GRANTED_RESULT;
import static com.belleren.capp.AppConstantsKt.WHATS_URL;
import static com.belleren.capp.AppConstantsKt.WHATS_USER_AGENT;

public class CloneMessengerFragment extends BaseFragment {
    private WebView webView;
    private static final int DOWNLOAD_PERMISSION = 10;
    private String urlDownload;
    private ProgressBar webProgress;
    private ValueCallback<Uri> fileUploadCallback;
    private ValueCallback<Uri[]> filePathCallback;
    View view;
    private Cipher cipher;
    public static String capturedImagePath;
    private boolean shouldGoBack = false;
    boolean invisibleModeEnabled = false;
    private TextView invisible_mode;
    Utils utils;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bannerId = getString(R.string.fb_clone_banner);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        Analytics.setCurrentScreen(getActivity(), Analytics.SCREEN_CLONE);
        setHasOptionsMenu(true);
        utils = new Utils(getContext());
        invisibleModeEnabled = utils.readFromSharedPreferencesBoolean(INVISIBLE_MODE_ENABLED, true);
        if (view == null) {
            view = inflater.inflate(
                    R.layout.fragment_clone_messenger, container, false);
            invisible_mode = view.findViewById(R.id.invisible_mode);
            webProgress = view.findViewById(R.id.progress_web);
            webView = view.findViewById(R.id.web_view);
            webProgress.setVisibility(View.VISIBLE);

            initializeWebView();

        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!utils.isCloneEnabled()) {
            navController.navigate(R.id.mainFragment);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (shouldGoBack) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                } else {
                    shouldGoBack = true;
                    Toast.makeText(getContext(), "Click again to back", Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            shouldGoBack = false;
                        }
                    }, 2000);
                }
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

    }

    public void initializeWebView() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        webSettings.setSaveFormData(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);

        String userAgent = utils.readFromSharedPreferencesString(WHATS_USER_AGENT, "Mozilla/5.0 (Linux; Win64; x64; rv:46.0) Gecko/20100101 Firefox/66.0.5");
        String url = utils.readFromSharedPreferencesString(WHATS_URL, "https://web.whatsapp.com/\ud83c\udf10/en");

        webSettings.setUserAgentString(userAgent);
        webView.addJavascriptInterface(new MyJavaScriptInterface(getContext()), "Android");
        webView.loadUrl(url);
        webView.setDownloadListener((url1, userAgent1, contentDisposition, mimeType, contentLength) -> {
            try {
                urlDownload = MyJavaScriptInterface.buildBlobDownloadScript(url1);
                if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, DOWNLOAD_PERMISSION)) {
                    Toast.makeText(getContext(), getString(R.string.downloading_started), Toast.LENGTH_SHORT).show();
                    webView.loadUrl(urlDownload);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only capture resources whose Android permission the user has given the app are granted.
                List<String> granted = new ArrayList<>();
                for (String resource : request.getResources()) {
                    String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO
                            : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA : null;
                    if (permission != null && ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                        granted.add(resource);
                    }
                }
                if (granted.isEmpty()) {
                    request.deny();
                } else {
                    request.grant(granted.toArray(new String[0]));
                }
            }

            public void onProgressChanged(WebView webView, int newProgress) {
                if (newProgress < 100 && webProgress.getVisibility() == View.GONE) {
                    webProgress.setVisibility(View.VISIBLE);
                }
                webProgress.setProgress(newProgress);
                if (newProgress == 100) {
                    webProgress.setProgress(0);
                    webProgress.setVisibility(View.GONE);
                }
                focusOnBarcode();
            }

            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                if (CloneMessengerFragment.this.filePathCallback != null) {
                    CloneMessengerFragment.this.filePathCallback.onReceiveValue(null);
                }
                CloneMessengerFragment.this.filePathCallback = filePathCallback;

                File file = null;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    try {
                        file = createImage();
                        takePictureIntent.putExtra("PhotoPath", capturedImagePath);
                    } catch (IOException ignored) {
                    }
                    if (file != null) {
                        capturedImagePath = "file:" + file.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    }
                }
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                Intent[] initialIntents = {takePictureIntent};
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
                startActivityForResult(chooserIntent, 1);
                return true;
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] results = new Uri[0];
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DOWNLOAD_PERMISSION && resultCode == PERMISSION_GRANTED_RESULT) {
            Toast.makeText(getContext(), getString(R.string.downloading_started), Toast.LENGTH_SHORT).show();
            webView.loadUrl(urlDownload);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            if (resultCode == Activity.RESULT_OK && requestCode == 1) {
                if (filePathCallback == null) {
                    return;
                }
                if (data == null || (data.getData() == null && data.getClipData() == null)) {
                    if (capturedImagePath != null) {
                        filePathCallback.onReceiveValue(new Uri[]{Uri.parse(capturedImagePath)});
                        filePathCallback = null;
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if (data.getClipData() != null) {
                        results = new Uri[data.getClipData().getItemCount()];
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    }
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        } else if (requestCode == 1) {
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue((data == null || resultCode != Activity.RESULT_OK) ? null : data.getData());
                fileUploadCallback = null;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.clone_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem invisibleMode = menu.findItem(R.id.menu_invisible_mode);
        invisibleMode.setChecked(invisibleModeEnabled);
        SwitchCompat invisibleModeSwitch = invisibleMode.getActionView().findViewById(R.id.menu_invisible_mode);
        invisibleModeSwitch.setChecked(invisibleModeEnabled);
        invisibleModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            invisibleModeEnabled = buttonView.isChecked();
            buttonView.setChecked(invisibleModeEnabled);
            utils.saveToSharedPreferencesBoolean(INVISIBLE_MODE_ENABLED, invisibleModeEnabled);
            initializeWebView();
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload:
                initializeWebView();
                return true;
            case R.id.menu_screenshot:
                takeScreenShot();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public String readAssets(String path) throws IOException {
        Scanner scanner = new Scanner(getContext().getAssets().open(path));
        String text = scanner.useDelimiter("\\Z").next();
        scanner.close();
        return decryptTxt(text);
    }

    public void injectScript(String path) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(readAssets(path), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void focusOnBarcode() {
        try {
            InputStream css = getContext().getAssets().open("styleFocus.css");
            byte[] buffer = new byte[css.available()];
            css.read(buffer);
            css.close();
            String encodedCss = Base64.encodeToString(buffer, Base64.NO_WRAP);
            webView.loadUrl("javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var style = document.createElement('style');style.type = 'text/css';style.innerHTML = window.atob('" + encodedCss + "');parent.appendChild(style)})();", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            Log.d("pagefinished", "onPageFinished: " + url);
            if (url.equalsIgnoreCase("https://whatsapp.com/") || url.equalsIgnoreCase("https://www.whatsapp.com/")) {
                Log.d("pagefinished", "onPageFinished: " + url);
                Log.d("pagefinished", "yup we enter " + url);
                navController.navigate(R.id.webFragmentBackup);
            } else {
                utils.saveToSharedPreferencesBoolean(OPEN_RATING_DIALOG, true);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (invisibleModeEnabled) {
                injectScript("js/sj/wsiwsi.js");
                injectScript("js/sj/brbr.js");
                injectScript("js/sj/wpwp.js");
                injectScript("js/sj/coco.js");
                injectScript("js/sj/npsnps.js");
                injectScript("js/sj/bwbw.js");
                injectScript("js/sj/npnp.js");
                injectScript("js/sj/mpmp.js");
                injectScript("js/sj/mtmt.js");
                injectScript("js/sj/mnmn.js");
                try {
                    Toast.makeText(requireContext(), getString(R.string.invisible_mode_enabled), Toast.LENGTH_LONG)
                            .show();
                    invisible_mode.setText(getString(R.string.text_invisible_enabled));
                    invisible_mode.setBackgroundColor(ContextCompat.getColor(
                            invisible_mode.getContext(), R.color.invisible_grey));
                    invisible_mode.setTextColor(ContextCompat.getColor(invisible_mode.getContext(), R.color.black));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPageStarted(webView, url, favicon);
            } else {
                try {
                    invisible_mode.setText(getString(R.string.text_invisible_disabled));
                    invisible_mode.setTextColor(ContextCompat.getColor(invisible_mode.getContext(), R.color.white));
                    invisible_mode.setBackgroundColor(ContextCompat.getColor(
                            invisible_mode.getContext(), R.color.online_green));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String decryptTxt(String str) {
        try {
            initializeCipher();
            return new String(cipher.doFinal(CustomFilterInputStream.transform(str.getBytes())),
                    "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void initializeCipher() {
        try {
            cipher = Cipher.getInstance("DES");
            byte[] keyBytes = Base64.decode("XcLvS0AhwTc=", Base64.DEFAULT);
            Key key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static File createImage() throws IOException {
        return File.createTempFile("file_" + new SimpleDateFormat("yyyy_mm_ss", Locale.ENGLISH)
                .format(new Date()) + "_", ".jpg",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    private void takeScreenShot() {
        Date date = new Date();
        CharSequence format = DateFormat.format("yyyy-MM-dd_hh-mm-ss", date);
        String mPath;
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + APP_SAVED_DIR_SCREENSHOTS);
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        try {
            mPath = Environment.getExternalStorageDirectory().toString() + APP_SAVED_DIR_SCREENSHOTS + File.separator + format + ".jpg";
            View v = getActivity().getWindow().getDecorView().getRootView();
            v.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            FileOutputStream outputStream = new FileOutputStream(new File(mPath));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            MediaScannerConnection.scanFile(getContext(), new String[]{mPath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String str, Uri uri) {
                        }
                    });
            mPath = getString(R.string.screenshot_captured);
            Snackbar.make(webView, mPath, Snackbar.LENGTH_LONG).setAction("Action",
                    null).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
