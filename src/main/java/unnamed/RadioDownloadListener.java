/*
 * On click, finds which option of the mygroup radio group is checked and records the group, id and
 * button on the dialog. It then turns the button's label into a package URL by appending a file
 * name to the dialog's download URL. The URL is stored in packageUrl, and the download to the
 * install path starts straight away.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prilatia.ibass2.AlertDialog;
import com.prilatia.ibass2.R;

public class RadioDownloadListener implements DialogInterface.OnClickListener {

    final AlertDialog dialog;
    final View view;

    public RadioDownloadListener(final AlertDialog dialog, final View view) {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onClick(final DialogInterface dialogInterface, final int which) {

        dialog.locationGroup = (RadioGroup) view.findViewById(R.id.mygroup);
        // get selected radio button from radioGroup
        dialog.checkedId = dialog.locationGroup.getCheckedRadioButtonId();
        View radioButton = dialog.locationGroup.findViewById(dialog.checkedId);
        // If no button is checked, the id is -1 and every lookup yields null or -1, so reading the
        // text below throws.
        int index = dialog.locationGroup.indexOfChild(radioButton);

        // Now we only need to get the RadioButton and its text.
        dialog.installRadio = (RadioButton) dialog.locationGroup.getChildAt(index);
        // The cast requires the label to be a plain String rather than another CharSequence.
        String target = (String) dialog.installRadio.getText();

        // Exact label match. Example: ABILITY gives the base URL plus bfability.zip, and any other
        // label gets bfcombo.zip.
        if (target.equals("PRIMARY")) {
            dialog.packageUrl = AlertDialog.getDownloadUrl(dialog) + "bfprimary.zip";
        } else if (target.equals("J.S.S")) {
            dialog.packageUrl = AlertDialog.getDownloadUrl(dialog) + "bfjss.zip";
        } else if (target.equals("S.S.S")) {
            dialog.packageUrl = AlertDialog.getDownloadUrl(dialog) + "bfsss.zip";
        } else if (target.equals("ABILITY")) {
            dialog.packageUrl = AlertDialog.getDownloadUrl(dialog) + "bfability.zip";
        } else {
            dialog.packageUrl = AlertDialog.getDownloadUrl(dialog) + "bfcombo.zip";
        }
        // start downloading the selected package
        AlertDialog.startDownload(dialog, dialog.packageUrl, dialog.getInstallPath());
    }
}
