/*
 * Fills the inherited activity and web view fields from its two constructor arguments, so a holder
 * is ready as soon as it is built.
 */
package unnamed;

import com.prilatia.ibass2.BrainFriendMobile;

import org.apache.cordova.CordovaWebView;

public class ActivityHolderImpl extends ActivityHolder {

    public ActivityHolderImpl(final CordovaWebView webView, final BrainFriendMobile activity) {
        super();
        this.webView = webView;
        this.activity = activity;
    }
}
