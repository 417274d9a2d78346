/*
 * Polls the shared bfApp every 100 ms with a fixed request under the parent's action, forwarding
 * statuses to JavaScript through the parent's plugin and callback. When a reply carries a non-zero
 * statuscode plus src and dest, it unpacks src into dest, sends one success or failure message and
 * stops. A non-zero statuscode without both paths is forwarded and also stops the loop, while a
 * zero statuscode is forwarded and polling continues. Empty replies and replies without statuscode
 * are skipped, and unparsable JSON or an interrupt ends the loop.
 */
package unnamed;

import com.prilatia.ibass2.BrainFriendMobile;
import com.prilatia.ibass2.bfApp;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadPollRunnable implements Runnable {

    final BfAppExecRunnable parent;

    DownloadPollRunnable(BfAppExecRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        boolean breakLoop = false;
        // poll the download status until it has finished or failed
        while (!breakLoop) {
            bfApp app = BrainFriendMobile.instance.app;
            // The same request body is sent on every pass; only the action name comes from the
            // original call.
            String monitorTasks = app.exec(this.parent.action,
                    "[{\"data\":{},\"type\":\"GET\",\"package\":\"\",\"action\":\"view\",\"url\":\"\"}]");

            try {
                if (!monitorTasks.equals("")) {
                    JSONObject monitorJOBJs = new JSONObject(monitorTasks);
                    // A reply without a package field throws here and ends polling, even before
                    // statuscode is checked.
                    String bfp = monitorJOBJs.getString("package");
                    if (monitorJOBJs.has("statuscode")) {
                        int statusCode = monitorJOBJs.getInt("statuscode");
                        // Example: statuscode 1 with src and dest present unpacks, while
                        // statuscode 0 with them present falls to the else branch and keeps
                        // polling.
                        if (statusCode != 0
                                && monitorJOBJs.has("src") && monitorJOBJs.has("dest")) {
                            // The unpack result only chooses which message is sent; polling ends
                            // after either one.
                            if (this.parent.plugin.unpackFile(monitorJOBJs.getString("src"),
                                    monitorJOBJs.getString("dest"),
                                    this.parent.callback,
                                    monitorJOBJs.getString("package"))) {
                                this.parent.plugin.sendJavascript("{\"statuscode\":1,\"status\":\"Download/Installation was successful!\"}",
                                        bfp, this.parent.callback);
                                breakLoop = true;
                            } else {
                                this.parent.plugin.sendJavascript("{\"statuscode\":-1,\"status\":\"Download/Installation failed!\"}",
                                        bfp, this.parent.callback);
                                breakLoop = true;
                            }
                        } else {

                            this.parent.plugin.sendJavascript(monitorTasks, bfp, this.parent.callback);
                            if (statusCode != 0) {
                                breakLoop = true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                breakLoop = true;
            }

            try {
                // The sleep runs after every pass, including the last, so even a finished loop
                // waits 100 ms before returning.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                breakLoop = true;
            }
        }
    }
}
