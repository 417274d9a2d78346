/*
 * Button handler that starts the intent it was built with from the wrapped AlertDialog context,
 * regardless of which button or dialog reported the click.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.prilatia.ibass2.AlertDialog;

public class StartActivityListener implements DialogInterface.OnClickListener {
    final Intent intent;
    final AlertDialog dialog;

    public StartActivityListener(final AlertDialog dialog, final Intent intent) {
        this.dialog = dialog;
        this.intent = intent;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.dialog.startActivity(intent);
    }
}
