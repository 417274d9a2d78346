/*
 * Downloads the file at the dialog's download URL into setup.zip under folderPath, reporting
 * percent progress to the dialog. It resumes from the bytes already on disk with an HTTP Range
 * request. When copying ends, it starts BrainFriendMobile with the given location as an extra. Any
 * exception from the connection, the file or the streams is printed, and the activity is then not
 * started.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;

import com.prilatia.ibass2.AlertDialog;
import com.prilatia.ibass2.BrainFriendMobile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SetupDownloadTask implements Runnable {

    final AlertDialog dialog;
    final String folderPath;
    final String location;

    public SetupDownloadTask(final AlertDialog dialog, final String folderPath, final String location) {
        this.dialog = dialog;
        this.folderPath = folderPath;
        this.location = location;
    }

    @Override
    public void run() {

        try {
            URL url = new URL(AlertDialog.getDownloadUrl(dialog));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Missing parent folders are created first so the file can be made inside them.
            File dirs = new File(folderPath);
            if (!dirs.exists()) {
                dirs.mkdirs();

            }
            File file = new File(folderPath + "/setup.zip");
            // This is read before the existence check; a missing file has length 0, so a fresh
            // download starts counting from zero.
            int downloadedSize = (int) file.length();
            if (file.exists()) {
                // resume a partial download
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            } else {
                file.createNewFile();

            }

            connection.connect();
            // 416 means the file on disk is already whole, so nothing is read. A 200 answer ignored
            // the range and sends the whole file, which then replaces the partial one.
            int status = connection.getResponseCode();
            if (status == 200) {
                downloadedSize = 0;
            }
            InputStream input = status == 416 ? new ByteArrayInputStream(new byte[0])
                    : connection.getInputStream();

            // Content-Length counts only the bytes sent, so a resumed download's total adds
            // what is already on disk.
            int fileLength = downloadedSize + connection.getContentLength();

            FileOutputStream fos = null;
            // A zero start truncates setup.zip; otherwise bytes are appended after the partial
            // data. Example: 3000 bytes on disk and a 7000-byte 206 reply give fileLength 10000,
            // and writing continues from byte 3000.
            if (downloadedSize == 0) {
                fos = new FileOutputStream(folderPath + "/setup.zip");
            } else {
                fos = new FileOutputStream(folderPath + "/setup.zip", true);
            }
            int count = 0;
            byte data[] = new byte[4096];

            // The length check stops once the expected total is reached. In the 416 case the empty
            // stream returns -1 at once, so nothing is written.
            while (downloadedSize < fileLength && (count = input.read(data)) != -1) {
                fos.write(data, 0, count);
                downloadedSize += count;
                // The long multiply keeps large sizes from overflowing; example: 5000 of 10000
                // bytes gives 50.
                int downloadProgress = (int) ((downloadedSize * 100L) / fileLength);
                dialog.updateDownloadProgress(downloadProgress);
                Log.v("TAG", "Downloading " + downloadedSize + " of " + fileLength + " bytes...");
            }

            fos.flush();

            fos.close();
            input.close();

            // open the downloaded location
            Intent intent = new Intent(dialog, BrainFriendMobile.class);
            intent.putExtra("location", location);
            // This runs after the streams close, including when the 416 path read nothing.
            dialog.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
