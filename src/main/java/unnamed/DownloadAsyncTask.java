/*
 * AsyncTask that shows dialog 0 before it starts, then calls the dialog's startDownloadThread in
 * the background with the first two parameters, printing any exception. The background result is
 * always null, and that null is what the empty onDownloadFinished hook receives. Progress strings
 * are parsed as integers into the dialog's progress bar.
 */
package unnamed;

import android.os.AsyncTask;

import com.prilatia.ibass2.AlertDialog;

public class DownloadAsyncTask extends AsyncTask<String, String, String> {

	protected String doDownload(String... params) {
		try {
			// Both params[0] and params[1] must be supplied; fewer throw an index exception, which
			// is only printed.
			dialog.startDownloadThread(params[0], params[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onDownloadFinished(final String message) {

	}

	final AlertDialog dialog;

	public DownloadAsyncTask(final AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected void onPostExecute(String message) {
		onDownloadFinished(message);
	}

	@Override
	protected String doInBackground(final String... params) {
		return doDownload(params);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog.showDialog(0);
	}

	@Override
	protected void onProgressUpdate(final String... values) {
		updateProgress(values);
	}

	protected void updateProgress(final String... values) {
		// values[0] must be a decimal integer string; anything else throws NumberFormatException
		// here.
		AlertDialog.getProgressDialog(dialog).setProgress(Integer.parseInt(values[0]));
	}
}
