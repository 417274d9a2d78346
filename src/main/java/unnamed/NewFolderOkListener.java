/*
 * Done handler that passes the field's text, possibly empty, to the host listener and then
 * dismisses; with no listener attached, the dialog stays open.
 */
package unnamed;

import android.content.DialogInterface;

class NewFolderOkListener implements DialogInterface.OnClickListener {

    final NewFolderDialog dialog;

    NewFolderOkListener(final NewFolderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onCreateFolder(this.dialog.nameInput.getText().toString());
            this.dialog.dismiss();
        }
    }
}
