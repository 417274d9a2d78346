/*
 * Cancel button handler that dismisses the owning NewFolderDialog fragment without calling its
 * listener.
 */
package unnamed;

import android.content.DialogInterface;

class NewFolderCancelListener implements DialogInterface.OnClickListener {

    final NewFolderDialog dialog;

    NewFolderCancelListener(final NewFolderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.dialog.dismiss();
    }
}
