/*
 * Saves files that a WebView page holds as blob URLs to shared storage, then announces each save.
 * buildBlobDownloadScript produces a javascript: URL whose script fetches the blob, reads it as a
 * base64 data URL and hands that string to getBase64FromBlobData through the page's Android
 * object. getBase64FromBlobData chooses a folder, file name and extension from the MIME type
 * inside the data URL and passes the bare base64 payload to downloadFile. downloadFile decodes and
 * writes the bytes, asks the media scanner to index the file, posts a notification that opens it,
 * and shows a toast. The only shared state is the Context given to the constructor.
 */
package com.belleren.capp.clone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belleren.capp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * The generated script calls back on a page object named Android, so this class receives data only
 * when an instance is exposed to the WebView under that name.
 */
public class MyJavaScriptInterface {

  /**
   * Used for the FileProvider URI, the notification, the media-scan broadcast, string resources
   * and the toast.
   */
  private Context context;

  public MyJavaScriptInterface(Context c) {
    context = c;
  }
    // Builds a script that reads a blob URL as a data URL and passes it back through the "Android" bridge
    public static String buildBlobDownloadScript(String url)
    {
        if (url.startsWith("blob"))
        {Log.d("TAGTAG", "yes blob");
            // The javascript: prefix lets the string be loaded as a URL. FileReader.readAsDataURL
            // yields "data:<type>;base64,<payload>", which is the form getBase64FromBlobData
            // dispatches on. Only a 200 response reaches the callback; other statuses produce
            // nothing.
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + escapeJsString(url) + "', true);" +
                    "xhr.setRequestHeader('Content-type','application/pdf');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "    console.log('yesyes');" +
                    "        var blobPdf = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobPdf);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            console.log('yesLoadend');" +
                    "            console.log(base64data);" +
                        "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        else return "javascript: console.log('It is not a Blob URL');";
    }

    /**
     * Escapes the URL so it can sit inside the script's single-quoted string literal, where a
     * quote in the URL cannot end the literal. The JavaScript engine decodes each escape back to
     * the same character, so the request goes to the unchanged URL.
     */
    private static String escapeJsString(String value)
    {
        // The capacity is only a starting size; every escaped character adds six characters, so
        // the buffer may grow.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == ':' || ch == '/' || ch == '.' || ch == '-' || ch == '_') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }
    private void downloadFile(String stringBase64, String path, String fileName, String type, String notificationText) throws IOException {
        Log.d("TAGTAG", "convertBase64StringToRARAndStoreIt");

        // The file always has a parent, because the path is built with a slash before the name, so
        // getParentFile does not return null here. mkdirs then creates every missing level of the
        // folder.
        File file= new File(path+"/"+fileName);

        if(!file.getParentFile().exists())
            file.getParentFile().mkdirs();



        // Base64.decode throws IllegalArgumentException on input that is not valid base64.
        byte[] bytes = Base64.decode(stringBase64, Base64.DEFAULT);
        // false truncates an existing file, so a same-named save replaces it. The stream is closed
        // even when the write fails.
        try (FileOutputStream os = new FileOutputStream(file, false)) {
            os.write(bytes);
            os.flush();
        }

        if (file.exists()) {
            //Yeah displaying notification

                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider". FileProvider throws
            // IllegalArgumentException unless a provider with that authority covers this file's
            // location.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            i.setDataAndType(uri,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(type));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // With request code 1 and FLAG_CANCEL_CURRENT, each save cancels the previous pending
            // intent, so the newest notification opens the newest file.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


            // The scan broadcast lets media apps list the new file without waiting for a later
            // rescan.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            intent.setData(contentUri);
            context.sendBroadcast(intent);

            // Notification channels exist only from Android O. On older versions no notification
            // is posted, and the toast is the only sign of the save.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String CHANNEL_ID = "MYCHANNEL";

                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "name", NotificationManager.IMPORTANCE_LOW);

                Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentText(notificationText +context.getString(R.string.notification_download_content))
                    .setContentTitle(context.getString(R.string.notification_download_title,context.getString(R.string.app_name)))
                        .setContentIntent(pendingIntent)
                        .setChannelId(CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();

                if (notificationManager != null) {
                    // Creating an existing channel again is allowed. Notification id 1 makes each
                    // download replace the previous notification rather than add another.
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(1, notification);
                }

            }

            Toast.makeText(context, "Download complete, data saved in \" /storage/emulated/0/WhatsClone Messenger/ \" folder", Toast.LENGTH_SHORT).show();

        }
    }

  /**
   * The annotation is what lets page JavaScript call this method. Each branch below timestamps the
   * file name with the locale's default date-time format, e.g. "WhatsappPDF_" + formatted time +
   * "_.pdf".
   */
  @JavascriptInterface
  public void getBase64FromBlobData(String base64Data) throws IOException {
    Log.d("TAGTAG", "getBase64FromBlobData");
      // The type checks are separate ifs over the whole string, so every branch whose marker text
      // appears in it runs in turn.
      if(base64Data.contains("application/pdf"))
      {

          DateFormat df = DateFormat.getDateTimeInstance();
          Date notificationDate= new Date();
          String notificationDateString=df.format(notificationDate);

          // The ^ anchor removes the header only when it starts the string, which leaves just the
          // base64 payload for decoding.
          downloadFile(base64Data.replaceFirst("^data:application/pdf;base64,",""),
                  "/storage/emulated/0/WhatsClone Messenger/WhatsClone WhatsApp Files",
                   "WhatsappPDF_"+notificationDateString+"_.pdf",
                  "pdf", "PDF File");

      }
      if(base64Data.contains("image/jpeg"))
      {

          DateFormat df = DateFormat.getDateTimeInstance();
          Date notificationDate= new Date();
          String notificationDateString=df.format(notificationDate);

          downloadFile(base64Data.replaceFirst("^data:image/jpeg;base64,",""),
                  "/storage/emulated/0/Download/WhatsClone Messenger/WhatsClone WhatsApp Images",
                  "WhatsappImage_"+notificationDateString+"_.jpeg",
                  "jpeg", "Image File");

      }
      if(base64Data.contains("video/mp4"))
      {

          DateFormat df = DateFormat.getDateTimeInstance();
          Date notificationDate= new Date();
          String notificationDateString=df.format(notificationDate);

          downloadFile(base64Data.replaceFirst("^data:video/mp4;base64,",""),
                  "/storage/emulated/0/WhatsClone Messenger/WhatsClone WhatsApp Videos",
                  "WhatsappVideo_"+notificationDateString+"_.mp4",
                  "mp4", "Video File");

      }
      if(base64Data.contains("audio/ogg"))
      {

          DateFormat df = DateFormat.getDateTimeInstance();
          Date notificationDate= new Date();
          String notificationDateString=df.format(notificationDate);

          downloadFile(base64Data.replaceFirst("^data:audio/ogg;base64,",""),
                  "/storage/emulated/0/WhatsClone Messenger/WhatsClone WhatsApp Audios",
                  "WhatsappAudio_"+notificationDateString+"_.ogg",
                  "ogg", "Audio File");

      }
      // Any application/vnd type matches here: its header is stripped and its extension comes from
      // its type, e.g. "docx" for a Word file and "xlsx" for a spreadsheet.
      if(base64Data.contains("application/vnd"))
      {

          DateFormat df = DateFormat.getDateTimeInstance();
          Date notificationDate= new Date();
          String notificationDateString=df.format(notificationDate);
          // The MIME type is the text between "data:" and the first ';'. For example,
          // "data:application/vnd.ms-excel;base64,..." gives "application/vnd.ms-excel", which
          // MimeTypeMap maps to an extension.
          String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                  base64Data.substring("data:".length(), base64Data.indexOf(';')));

          // [^;]* matches the rest of whichever vnd type was sent, so one pattern strips the
          // header for every vnd type.
          downloadFile(base64Data.replaceFirst("^data:application/vnd[^;]*;base64,",""),
                  "/storage/emulated/0/WhatsClone Messenger/WhatsClone WhatsApp Files",
                  "WhatsappDOC_"+notificationDateString+"_."+extension,
                  extension, "Document File");

      }
      // The check matches any type that begins with application/x-rar, but the header is removed
      // only for exactly application/x-rar-compressed.
      if(base64Data.contains("application/x-rar"))
      {

          DateFormat df = DateFormat.getDateTimeInstance();
          Date notificationDate= new Date();
          String notificationDateString=df.format(notificationDate);

          downloadFile(base64Data.replaceFirst("^data:application/x-rar-compressed;base64,",""),
                  "/storage/emulated/0/WhatsClone Messenger/WhatsClone WhatsApp Files",
                  "WhatsappRAR_"+notificationDateString+"_.rar",
                  "rar", "RAR File");

      }
      // As with RAR, the check matches the x-zip prefix, while the stripped header must be exactly
      // application/x-zip-compressed.
      if(base64Data.contains("application/x-zip"))
      {

          DateFormat df = DateFormat.getDateTimeInstance();
          Date notificationDate= new Date();
          String notificationDateString=df.format(notificationDate);

          downloadFile(base64Data.replaceFirst("^data:application/x-zip-compressed;base64,",""),
                  "/storage/emulated/0/WhatsClone Messenger/WhatsClone WhatsApp Files",
                  "WhatsappZIP_"+notificationDateString+"_.zip",
                  "zip", "ZIP File");

      }
  }
}
