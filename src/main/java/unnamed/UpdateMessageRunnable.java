/*
 * Copies the app's current message into its progress dialog, doing nothing when no dialog is open.
 */
package unnamed;

import com.prilatia.ibass2.bfApp;

public class UpdateMessageRunnable implements Runnable {

    final bfApp app;

    public UpdateMessageRunnable(final bfApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        if (bfApp.getProgressDialog(app) != null) {
            bfApp.getProgressDialog(app).setMessage(bfApp.getMessage(app));
        }
    }
}
