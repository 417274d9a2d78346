/*
 * On click, reads the checked option of the mygroup radio group in the given view and stores the
 * group, id and button on the dialog. It then maps the button's label to a package file name
 * appended to the dialog's download URL. The result is kept in packageUrl, and a download of it to
 * the device storage path starts at once.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prilatia.ibass2.AlertDialog;
import com.prilatia.ibass2.R;

public class RadioDownloadAltListener implements DialogInterface.OnClickListener {

    final AlertDialog dialog;
    final View view;

    public RadioDownloadAltListener(final AlertDialog dialog, final View view) {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onClick(final DialogInterface dialog, final int which) {

        this.dialog.locationGroup = (RadioGroup) view.findViewById(R.id.mygroup);
        // With nothing checked the id is -1. findViewById then returns null, indexOfChild gives -1
        // and getChildAt(-1) returns null, so reading the text throws.
        this.dialog.checkedId = this.dialog.locationGroup.getCheckedRadioButtonId();
        View radioButton = this.dialog.locationGroup.findViewById(this.dialog.checkedId);
        int index = this.dialog.locationGroup.indexOfChild(radioButton);
        this.dialog.installRadio = (RadioButton) this.dialog.locationGroup.getChildAt(index);
        // The cast requires the label to be a plain String.
        String target = (String) this.dialog.installRadio.getText();

        // Labels are matched exactly. Example: J.S.S gives the base URL plus bfjss.zip, and any
        // unmatched label falls back to bfcombo.zip.
        if (target.equals("PRIMARY")) {
            this.dialog.packageUrl = AlertDialog.getDownloadUrl(this.dialog) + "bfprimary.zip";
        } else if (target.equals("J.S.S")) {
            this.dialog.packageUrl = AlertDialog.getDownloadUrl(this.dialog) + "bfjss.zip";
        } else if (target.equals("S.S.S")) {
            this.dialog.packageUrl = AlertDialog.getDownloadUrl(this.dialog) + "bfsss.zip";
        } else if (target.equals("ABILITY")) {
            this.dialog.packageUrl = AlertDialog.getDownloadUrl(this.dialog) + "bfability.zip";
        } else {
            this.dialog.packageUrl = AlertDialog.getDownloadUrl(this.dialog) + "bfcombo.zip";
        }

        // Unlike RadioDownloadListener, this handler downloads to getDeviceStoragePath rather than
        // getInstallPath.
        AlertDialog.startDownload(this.dialog, this.dialog.packageUrl, this.dialog.getDeviceStoragePath());
    }
}
