/*
 * Non-cancelable dialog fragment that asks for a folder name in a single text field. On attach it
 * takes the host activity as its FolderCreateListener. The Done handler reads nameInput and calls
 * that listener, Cancel just dismisses, and detaching clears the listener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;

public class NewFolderDialog extends DialogFragment {

    FolderCreateListener listener;
    EditText nameInput;

    public static NewFolderDialog newInstance() {
        NewFolderDialog f = new NewFolderDialog();
        // Neither back presses nor outside taps close the fragment; only the two buttons do.
        f.setCancelable(false);
        return f;
    }

    @Override
    public void onAttach(final Activity activity) {
        try {
            // A host that is not a FolderCreateListener only gets a printed stack trace, leaving
            // listener null, so Done then does nothing.
            listener = (FolderCreateListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("New Folder");
        // The field is kept on the fragment so NewFolderOkListener can read the name when Done is
        // pressed.
        nameInput = new EditText(getActivity());
        builder.setView(nameInput);

        builder.setPositiveButton("Done", new NewFolderOkListener(this));

        builder.setNegativeButton("Cancel", new NewFolderCancelListener(this));

        builder.setCancelable(false);

        // create the dialog from the builder:
        return builder.create();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
