/*
 * Reports an install once through ApiHelper. A hidden WebView page gathers device details with a
 * JavaScript library from the app assets, and the result comes back as an alert message. That
 * message is sent together with a campaign descriptor. The flow runs trackInstallOnce,
 * loadTrackingPage, onPageFinished and then onJsAlert. Only an accepted server acknowledgement
 * sets the flag that stops later runs.
 */
package org.telegram.hojjat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import org.telegram.hojjat.DTOS.AckDTO;
import org.telegram.hojjat.DTOS.TapSourceDTO;
import org.telegram.hojjat.network.ApiHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CampaignInstallTracker {

    private Context context;

    private CampaignInstallTracker(Context context){
        this.context = context;
    }

    public static void trackInstallOnce(Context context){
        SharedPreferences prefs = context.getSharedPreferences("CampaignAnalytics", Context.MODE_PRIVATE);
        // Stays false until a reply with error code 0, so failed or unanswered attempts repeat on
        // the next call.
        boolean logged = prefs.getBoolean("install_logged", false);

        if(!logged){
            CampaignInstallTracker tracker = new CampaignInstallTracker(context);
            tracker.loadTrackingPage();
        }
    }

    private void loadTrackingPage(){
        final WebView wv = new WebView(context);
        // JavaScript is needed both for the page's scripts and for the javascript: URL run after
        // loading.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new FingerprintPageClient());
        wv.setWebChromeClient(new JsAlertChromeClient());
        wv.loadDataWithBaseURL("file:///android_asset/", buildFingerprintHtml(), "text/html", "utf-8", "");
    }

    private class FingerprintPageClient extends WebViewClient {
        /**
         * Runs after the page and its scripts have loaded, so getFingerPrintData is defined when
         * the injected call reaches it.
         */
        @Override
        public void onPageFinished(WebView wv, String url){
            // the fingerprint comes back through alert(), handled by JsAlertChromeClient
            wv.loadUrl("javascript:alert(getFingerPrintData())");
        }
    }

    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            Log.d("CampaignAnalytics", message);
            TapSourceDTO tapSourceDTO = new TapSourceDTO();
            tapSourceDTO.setAppId("YOUR_APP_ID");
            tapSourceDTO.setCampaignId("cafebazaar");
            String json = new Gson().toJson(tapSourceDTO);
            // The alert message is the JSON string returned by getFingerPrintData. It is passed
            // unchanged next to the serialized descriptor.
            ApiHelper.getInstance(context).logInstall(json, message, new Callback<AckDTO>() {
                @Override
                public void onResponse(Call<AckDTO> call, Response<AckDTO> response) {
                    if(response.isSuccessful()) {
                        AckDTO ack = response.body();
                        // Both an HTTP success and error code 0 are required before the install
                        // counts as logged.
                        if(ack.getErrorCode() == 0){
                            context.getSharedPreferences("CampaignAnalytics", Context.MODE_PRIVATE)
                                    .edit().putBoolean("install_logged", true).apply();
                        }
                    }
                }
                @Override
                public void onFailure(Call<AckDTO> call, Throwable t) {

                }
            });
            // Confirming completes the alert. Returning true below tells the WebView the app
            // handled it, so no dialog appears.
            result.confirm();
            // The page has done its part; its WebView is destroyed once this callback has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    view.destroy();
                }
            });
            return true;
        }
    }

    /**
     * The page loads two asset scripts. It then defines a function that collects OS, OS version,
     * mobile flag, CPU, device, vendor and device type and returns them as one JSON string.
     */
    private String buildFingerprintHtml(){
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<script src=\"file:///android_asset/client.min.js\" type=\"text/javascript\"></script>\n" +
                "<script src=\"file:///android_asset/json2.min.js\" type=\"text/javascript\"></script>\n" +
                "</head>\n" +
                "<body>\n" +
                "<script>\n" +
                "function getFingerPrintData() {\n" +
                "var client = new ClientJS();\n" +
                "var os = client.getOS();\n" +
                "var osVersion = client.getOSVersion();\n" +
                "var mobile = client.isMobile();\n" +
                "var cpu = client.getCPU();\n" +
                "var device = client.getDevice();\n" +
                "var deviceVendor = client.getDeviceVendor();\n" +
                "var deviceType = client.getDeviceType();\n" +
                "var fingerprint = {\n" +
                "\"os\" : os , \n" +
                "\"osVersion\" : osVersion ,\n" +
                "\"mobile\" : mobile,\n" +
                "\"cpu\" : cpu,\n" +
                "\"device\" : device,\n" +
                "\"deviceVendor\" : deviceVendor,\n" +
                "\"deviceType\" : deviceType\n" +
                "};\n" +
                "return JSON.stringify(fingerprint);\n" +
                "}\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>\n";
    }

}
