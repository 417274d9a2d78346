/*
 * Button handler that dismisses the Android dialog passed to its constructor, whichever button was
 * pressed and whichever dialog interface reports the click.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.ibass2.AlertDialog;

public class DismissDialogListener implements android.content.DialogInterface.OnClickListener {

    @SuppressWarnings("unused")
    final AlertDialog dialog;
    final android.app.AlertDialog alertDialog;

    public DismissDialogListener(final AlertDialog dialog, final android.app.AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        alertDialog.dismiss();
    }
}
