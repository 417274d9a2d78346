/*
 * Holds the app's main activity and its Cordova web view in public fields for shared access.
 */
package unnamed;

import com.prilatia.ibass2.BrainFriendMobile;

import org.apache.cordova.CordovaWebView;

public class ActivityHolder {

    public BrainFriendMobile activity;
    public CordovaWebView webView;
    private int bufferSize = 10 * 4096;
}
