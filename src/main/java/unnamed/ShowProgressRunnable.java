/*
 * Replaces the app's progress dialog with a new horizontal, non-cancelable one on the app's
 * activity, with a range of 0 to 100, and shows it. The message is fixed, so the status appears
 * only in the title. The title joins name and status with no separator; for example, Abc and Def
 * give AbcDef.
 */
package unnamed;

import android.app.ProgressDialog;

import com.prilatia.ibass2.bfApp;

public class ShowProgressRunnable implements Runnable {

    final bfApp app;
    final String title;
    final String message;

    public ShowProgressRunnable(final bfApp app, final String appName, final String status) {
        this.app = app;
        title = appName;
        message = status;
    }

    @Override
    public void run() {
        bfApp.setProgressDialog(app, new ProgressDialog(
                bfApp.getActivity(app)));
        bfApp.getProgressDialog(app).setMessage("Please wait...");
        bfApp.getProgressDialog(app).setIndeterminate(false);
        bfApp.getProgressDialog(app).setMax(100);
        bfApp.getProgressDialog(app).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        bfApp.getProgressDialog(app).setCancelable(false);
        bfApp.getProgressDialog(app).setTitle(title + message);
        bfApp.getProgressDialog(app).show();
    }
}
