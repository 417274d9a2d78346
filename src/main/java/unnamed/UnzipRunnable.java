/*
 * Asks bfApp to load the archive at sourcePath into destPath and, when that reports success,
 * writes destPath into a marker file at markerPath. A failed load writes no marker, and any error
 * while writing it is swallowed, so the runnable never throws from that step.
 */
package unnamed;

import com.prilatia.ibass2.bfApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.cordova.LOG;

public class UnzipRunnable implements Runnable {

    final bfApp app;
    final String sourcePath;
    final String destPath;
    final String markerPath;

    public UnzipRunnable(final bfApp app, final String sourcePath, final String destPath, final String markerPath) {
        this.app = app;
        this.sourcePath = sourcePath;
        this.destPath = destPath;
        this.markerPath = markerPath;
    }

    @Override
    public void run() {
        LOG.d("filestorage", "unzipping location : "
                + sourcePath + " to " + destPath);
        if (bfApp.tryLoadArchive(app, sourcePath,
                destPath)) {
            // write a marker file holding the destination path
            try {
                OutputStream os = new FileOutputStream(new File(markerPath));
                // The count written is destPath.length(); for a path of only ASCII characters,
                // that is the whole encoded path.
                os.write(destPath.getBytes(),
                        0, destPath.length());
                os.close();
            } catch (Exception e) {
            }
        }

    }
}
