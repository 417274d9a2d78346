/*
 * Reads the typed location from the dialog's path field and builds an intent to BrainFriendMobile
 * that carries it as the location extra. Only a location containing the app's package name goes on
 * to the confirm dialog with that intent; any other shows access denied.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.prilatia.ibass2.AlertDialog;
import com.prilatia.ibass2.BrainFriendMobile;

public class OpenLocationListener implements DialogInterface.OnClickListener {

    final AlertDialog dialog;

    public OpenLocationListener(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Intent intent = new Intent(this.dialog, BrainFriendMobile.class);
        String location = this.dialog.pathText.getText().toString();
        intent.putExtra("location", location);
        // This is a substring test, so the package name anywhere in the text passes.
        if (location.contains("com.prilatia.ibass2")) {
            this.dialog.showConfirmDialog(intent, location);
        } else {
            this.dialog.showAccessDenied();
        }
    }
}
