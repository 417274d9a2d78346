/*
 * Closes the app's progress dialog if one is open, then clears the stored reference so later
 * progress updates find none.
 */
package unnamed;

import com.prilatia.ibass2.bfApp;

public class DismissProgressRunnable implements Runnable {

    final bfApp app;

    public DismissProgressRunnable(final bfApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        if (bfApp.getProgressDialog(app) != null) {
            bfApp.getProgressDialog(app).dismiss();
        }
        bfApp.setProgressDialog(app, null);
    }
}
