/*
 * Sets the progress dialog to the extracted share of files as a whole percent. Example: 3 of 8
 * gives 37, and a zero file count shows 0 rather than dividing.
 */
package unnamed;

import com.prilatia.ibass2.bfApp;

public class UpdateProgressRunnable implements Runnable {

    final bfApp app;

    public UpdateProgressRunnable(final bfApp app) {
        this.app = app;
    }

    @Override
    public void run() {

        if (bfApp.getProgressDialog(app) != null) {
            bfApp.getProgressDialog(app).setProgress(
                    bfApp.getFileCount(app) > 0
                    ? bfApp.getExtractedCount(app) * 100 / bfApp.getFileCount(app)
                    : 0);
        }
    }
}
