/*
 * Sets the app's progress dialog maximum to 100 when one exists, matching the whole-percent values
 * UpdateProgressRunnable sets.
 */
package unnamed;

import com.prilatia.ibass2.bfApp;

public class SetMaxRunnable implements Runnable {

    final bfApp app;

    public SetMaxRunnable(final bfApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        if (bfApp.getProgressDialog(app) != null) {
            bfApp.getProgressDialog(app).setMax(100);
        }
    }
}
