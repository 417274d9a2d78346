/*
 * Runs one plugin action through the shared bfApp instance and sends the string reply back to
 * JavaScript as an OK result, with the callback kept open. For download-package actions whose
 * reply reports a started download, it also starts a DownloadPollRunnable thread. That thread
 * reads this runnable's action, plugin and callback fields and keeps sending status updates
 * through the same callback.
 */
package unnamed;

import com.prilatia.ibass2.BfAppPlugin;
import com.prilatia.ibass2.BrainFriendMobile;
import com.prilatia.ibass2.bfApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BfAppExecRunnable implements Runnable {

    final BfAppPlugin plugin;
    final String action;
    final JSONArray args;
    final CallbackContext callback;

    public BfAppExecRunnable(final BfAppPlugin plugin,
            final String action,
            final JSONArray args,
            final CallbackContext callback) {
        this.plugin = plugin;
        this.action = action;
        this.args = args;
        this.callback = callback;
    }

    @Override
    public void run() {

        bfApp app = BrainFriendMobile.instance.app;
        // A JSON array holding only null is passed on as an empty array, so the app sees [] rather
        // than [null].
        String res = app.exec(action,
                args.toString().equals("[null]") ? "[]" : args.toString());

        // The status check runs only for action names containing downloadpackage. The first
        // argument must be an object with an action field; otherwise the JSONException skips the
        // check.
        if (action.contains("downloadpackage")) {
            try {

                // check if action is for downloading package
                final String actionName = args.getJSONObject(0).getString("action");
                if (actionName.equals(actionName)) {
                    // check if the download was initiated...
                    final JSONObject jres = new JSONObject(res);
                    final String cres = jres.getString("status");
                    // The poller starts only on this exact status text. Any other reply, or one
                    // without a status, sends just the single result below.
                    if (cres.equals("Download Started...")) {
                        // spawn a thread to poll till download is done..
                        final Runnable downloadPollThread = new DownloadPollRunnable(this);
                        new Thread(downloadPollThread).start();
                    }
                }
            } catch (JSONException e) {
                // unparsable response: just pass it on below
            }
        }
        PluginResult pr = new
                PluginResult(PluginResult.Status.OK, res);
        // Keeping the callback open lets it carry further results after this first one.
        pr.setKeepCallback(true);
        callback.sendPluginResult(pr);

    }
}
