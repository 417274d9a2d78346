/*
 * Click handler whose body is empty. On an AlertDialog button, a press therefore has only the
 * platform's own automatic dismissal as its effect.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.ibass2.AlertDialog;

/**
 * Does nothing.
 */
public class NoOpClickListener implements android.content.DialogInterface.OnClickListener {

    @SuppressWarnings("unused")
    final AlertDialog dialog;

    public NoOpClickListener(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Do nothing
    }
}
