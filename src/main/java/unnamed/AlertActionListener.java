/*
 * Button handler that ignores which dialog and button reported the click, and asks the wrapped
 * AlertDialog to show its location dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.ibass2.AlertDialog;

public class AlertActionListener implements DialogInterface.OnClickListener {

    final AlertDialog dialog;

    public AlertActionListener(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.dialog.showLocationDialog();
    }
    
}
