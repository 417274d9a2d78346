/*
 * Runs the app's Cordova screen. It reads a storage "location" extra from the launching intent,
 * sets up the WebView and its JavaScript bridge, and picks one of three bundled pages to load.
 * When the five runtime permissions are held, it builds a bfApp from that location plus a slash
 * and the private "libs" folder. It then loads index.html if that app reports nativeReady and
 * available, and error.html otherwise. When permissions are missing it asks for them with request
 * code 1 and shows permissions.html, and onRequestPermissionsResult later repeats the bfApp setup
 * and swaps the page.
 */
package com.prilatia.ibass2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import org.apache.cordova.CordovaActivity;

import unnamed.ActivityHolderImpl;
import unnamed.PermissionHelper;

public class BrainFriendMobile extends CordovaActivity {

    /**
     * Set to the activity in onCreate; the permission callback reads the application context
     * through it.
     */
    public static BrainFriendMobile instance;
    /**
     * Stays null until permissions are granted, either in onCreate or later in
     * onRequestPermissionsResult.
     */
    public bfApp app;

    /**
     * On API 23 and up this is true only when all five permissions are granted; below 23
     * permissions are granted at install time, so it returns true.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            int p1 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int p2 = checkSelfPermission(Manifest.permission.INTERNET);
            int p3 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int p4 = checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            int p5 = checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
            return ((p1 == PackageManager.PERMISSION_GRANTED) &&
                    (p2 == PackageManager.PERMISSION_GRANTED) &&
                    (p3 == PackageManager.PERMISSION_GRANTED) &&
                    (p4 == PackageManager.PERMISSION_GRANTED) &&
                    (p5 == PackageManager.PERMISSION_GRANTED));
        } else {
            return true;
        }
    }

    /**
     * Returns true at once when nothing is missing. Otherwise the request is asynchronous: this
     * returns false and the answer arrives later in onRequestPermissionsResult with code 1.
     */
    public boolean ensurePermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (hasAllPermissions())
                return true;
            PermissionHelper.requestPermissions(this, new String[]
                    {
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, 1);
            return false;
        } else {
            return true;
        }
    }

    public String getLocation() {
        // The launching intent must carry extras, because getExtras() returns null otherwise and
        // this call throws.
        return getIntent().getExtras().getString("location");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Context context = instance.getApplicationContext();
        String location = getLocation();
        location += '/';
        // Cordova's init() creates appView, so it has to run before the WebView is fetched below.
        init();

        WebView webView = (WebView)appView.getEngine().getView();
        WebSettings webSettings = webView.getSettings();
        String ua = webSettings.getUserAgentString();
        // Appending keeps the stock agent string and adds a marker that page scripts can test for.
        webSettings.setUserAgentString(ua + " BrainFriend Android App");
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Page JavaScript reaches ActivityHolderImpl as the global bfMobileApp; it is added before
        // loadUrl so the first page already sees it.
        webView.addJavascriptInterface(new ActivityHolderImpl(appView, this), "bfMobileApp");

        String url = "file:///android_asset/www/index.html";
        try {
            // If this reflective read throws, the outer catch shows a toast and skips both the
            // permission check and bfApp, so url keeps its index.html default.
            Log.d("os.arch", System.getProperty("os.arch") + " : CPU_ABI => " + Build.class.getField("CPU_ABI").get(null).toString());
            try {
                // Three outcomes: missing permissions give permissions.html, granted with bfApp
                // ready and available gives index.html, and granted with either flag false gives
                // error.html.
                if (ensurePermissions()) {
                    app = new bfApp(location, context.getDir("libs", 0).getAbsolutePath(), this);
                    if (app.nativeReady && app.available) {
                        url = "file:///android_asset/www/index.html";
                    } else {
                        url = "file:///android_asset/www/error.html";
                    }
                } else {
                    url = "file:///android_asset/www/permissions.html";
                }
            } catch (ExceptionInInitializerError ex) {
                ex.printStackTrace();
                Log.d("Initialization Error", ex.toString());
                url = "file:///android_asset/www/error.html";
            }
        } catch(Exception ex) {
            Toast.makeText(instance.getApplicationContext(),"Error: :" + ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.d("addJavascriptInterface", "Error:" + ex.toString());
        }
        // permissions.html stays on screen until the permission callback loads another page.
        super.loadUrl(url);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Context context = instance.getApplicationContext();
        String location = getLocation();
        location += '/';
        // Only request code 1, the one ensurePermissions sends, is handled; other codes are
        // ignored.
        switch (requestCode) {
            case 1: {
                // The first result is checked here. hasAllPermissions then confirms the rest.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && hasAllPermissions()) {
                    // Uses the same arguments and page choice as onCreate, so the app gets built
                    // once permission is granted.
                    app = new bfApp(location, context.getDir("libs", 0).getAbsolutePath(), this);
                    if (app.nativeReady && app.available) {
                        loadUrl("file:///android_asset/www/index.html");
                    } else {
                        loadUrl("file:///android_asset/www/error.html");
                    }
                } else {
                    // Reached when a permission is denied or the request was cancelled, because a
                    // cancelled request delivers an empty results array.
                    Toast.makeText(context,
                            "You do not have enough permissions to start JAMB IBASS.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

}
